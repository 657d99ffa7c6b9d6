/*
 * Holds typed references to the views of the camera screen layout, so callers can reach them
 * without repeated lookups. inflate builds the view tree from the layout resource and hands it to
 * bind. bind finds each view by id under the given root, casts it to the field's type and passes
 * the results to the constructor in one fixed order. It then looks up eight more views and stores
 * them in non-final fields. The constructor only copies references, so each non-null field points
 * into the one tree rooted at rootView, and nothing here reads or changes view state.
 */
package app.camera.ui;

import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * An instance is tied to a single inflated tree: its constructor fields are final and cannot be
 * repointed, so a new tree needs a new binding.
 */
public final class CameraScreenBinding {
    /**
     * The layout's top-level view. bind casts its root argument to ConstraintLayout as the first
     * constructor argument, so a tree whose root is another type throws ClassCastException before
     * any binding object exists.
     */
    @NonNull
    public final ConstraintLayout rootView;
    /**
     * CameraX preview surface found by the id previewView; nothing in this class connects a camera
     * to it or configures it.
     */
    @NonNull
    public final androidx.camera.view.PreviewView previewView;
    /**
     * Typed as plain View, so bind passes the lookup result without a cast and accepts any view
     * class under this id; the other divider and separator fields work the same way.
     */
    @NonNull
    public final View levelDivider;
    /**
     * levelPanel, levelStatusText, levelValueText, levelHintText and levelDivider are each found
     * by their own id from the root, so binding succeeds whether or not they sit inside levelPanel
     * in the layout.
     */
    @NonNull
    public final TextView levelHintText;
    @NonNull
    public final LinearLayout levelPanel;
    @NonNull
    public final TextView levelStatusText;
    @NonNull
    public final TextView levelValueText;
    /**
     * Raw TextureView bound next to previewView; the cast in bind accepts TextureView or any
     * subclass at this id.
     */
    @NonNull
    public final android.view.TextureView cameraTextureView;
    @NonNull
    public final LinearLayout topPanel;
    @NonNull
    public final TextView timerText;
    @NonNull
    public final TextView statusText;
    @NonNull
    public final TextView modeText;
    /**
     * MaterialButton fields need that class or a subclass at the id; a plain Button there fails
     * the cast in bind with ClassCastException.
     */
    @NonNull
    public final MaterialButton actionButton;
    @NonNull
    public final TextView titleText;
    @NonNull
    public final TextView subtitleText;
    @NonNull
    public final MaterialButton primaryButton;
    @NonNull
    public final TextView labelText;
    @NonNull
    public final MaterialButton secondaryButton;
    @NonNull
    public final TextView counterText;
    @NonNull
    public final TextView captionText;
    /**
     * FrameLayout fields, including popupContainer and histogramContainer, are cast to FrameLayout
     * in bind. Changing the layout to a container that is not a FrameLayout or a subclass of one
     * breaks binding.
     */
    @NonNull
    public final FrameLayout overlayContainer;
    @NonNull
    public final TextView hintText;
    @NonNull
    public final TextView infoText;
    @NonNull
    public final LinearLayout bottomPanel;
    @NonNull
    public final View previewDivider;
    @NonNull
    public final TextView formatText;
    @NonNull
    public final TextView resolutionText;
    @NonNull
    public final LinearLayout filterPanel;
    @NonNull
    public final TextView filterNameText;
    @NonNull
    public final View filterDivider;
    @NonNull
    public final LinearLayout leftPanel;
    @NonNull
    public final LinearLayout rightPanel;
    @NonNull
    public final LinearLayout footerPanel;
    @NonNull
    public final TextView toolTitleText;
    @NonNull
    public final View toolDivider;
    @NonNull
    public final TextView toolValueText;
    @NonNull
    public final TextView toolLabelText;
    @NonNull
    public final LinearLayout effectPanel;
    @NonNull
    public final TextView effectHintText;
    @NonNull
    public final TextView effectValueText;
    @NonNull
    public final TextView effectNameText;
    @NonNull
    public final FrameLayout popupContainer;
    /**
     * The id must resolve to android.widget.ScrollView or a subclass; toolScroll follows the same
     * rule.
     */
    @NonNull
    public final ScrollView popupScroll;
    @NonNull
    public final TextView exposureText;
    @NonNull
    public final TextView zoomText;
    @NonNull
    public final TextView isoText;
    @NonNull
    public final TextView focusText;
    @NonNull
    public final LinearLayout toolPanel;
    @NonNull
    public final TextView toolHintText;
    @NonNull
    public final ScrollView toolScroll;
    @NonNull
    public final LinearLayout footerContentPanel;
    @NonNull
    public final TextView footerTitleText;
    @NonNull
    public final View footerDivider;
    @NonNull
    public final TextView gridStatusText;
    @NonNull
    public final TextView gridHintText;
    /**
     * bind casts this to SwitchMaterial, so a plain Switch or SwitchCompat at this id, neither of
     * which is a SwitchMaterial, fails the cast.
     */
    @NonNull
    public final SwitchMaterial gridSwitch;
    /**
     * The Slider fields (zoom, exposure, temperature, focus) are only bound here. Their ranges,
     * steps and listeners are not set anywhere in this class.
     */
    @NonNull
    public final Slider zoomSlider;
    @NonNull
    public final Slider exposureSlider;
    @NonNull
    public final LinearLayout popupContentPanel;
    @NonNull
    public final TextView popupTitleText;
    @NonNull
    public final TextView popupSubtitleText;
    /**
     * A separator, not a divider by name, but bound the same way as the divider fields: uncast, as
     * a plain View.
     */
    @NonNull
    public final View popupSeparator;
    @NonNull
    public final TextView popupLabelText;
    @NonNull
    public final TextView popupValueText;
    @NonNull
    public final TextView popupStatusText;
    @NonNull
    public final TextView popupHintText;
    /**
     * popupDividerOne to popupDividerFive, popupDivider and popupBottomDivider are separate ids.
     * Each is looked up on its own, so removing one from the layout leaves only that field null.
     */
    @NonNull
    public final View popupDividerOne;
    @NonNull
    public final FrameLayout histogramContainer;
    @NonNull
    public final TextView histogramText;
    @NonNull
    public final TextView optionTwoText;
    @NonNull
    public final TextView optionThreeText;
    @NonNull
    public final TextView toolStatusText;
    @NonNull
    public final LinearLayout toolContentPanel;
    @NonNull
    public final View popupDivider;
    @NonNull
    public final View popupDividerTwo;
    @NonNull
    public final View popupDividerThree;
    @NonNull
    public final View popupDividerFour;
    @NonNull
    public final View popupDividerFive;
    @NonNull
    public final TextView optionOneText;
    @NonNull
    public final Slider temperatureSlider;
    @NonNull
    public final Slider focusSlider;
    @NonNull
    public final View popupBottomDivider;
    @NonNull
    public final TextView shutterSpeedText;
    @NonNull
    public final TextView footerValueText;
    @NonNull
    public final TextView footerHintText;
    @NonNull
    public final TextView footerLabelText;
    @NonNull
    public final TextView exposureValueText;
    @NonNull
    public final TextView whiteBalanceText;
    public final ImageButton backButton;
    public final ImageButton flashButton;
    public final ImageButton switchCameraButton;
    public final ImageButton galleryButton;
    public final ImageButton settingsButton;
    public final ImageButton gridButton;
    public final ImageButton lensButton;
    public final ImageButton torchButton;
    public final ImageButton closeButton;
    public final ImageButton shutterButton;
    /**
     * Cast to android.widget.Button, which also accepts subclasses such as MaterialButton. These
     * option ids therefore tolerate more view classes than the MaterialButton fields.
     */
    public final Button optionOneButton;
    public final Button optionTwoButton;
    public final Button optionThreeButton;
    public final Button optionFourButton;
    public final Button optionFiveButton;
    public final Button optionSixButton;
    public final Button optionSevenButton;
    public final Button optionEightButton;
    public final Button optionNineButton;
    /**
     * recordButton and pauseButton are cast to MaterialButton, so unlike the option buttons they
     * reject a plain Button.
     */
    public final MaterialButton recordButton;
    public final MaterialButton pauseButton;
    /**
     * Needs a SwitchMaterial at the id, like gridSwitch.
     */
    public final SwitchMaterial autoModeSwitch;
    /**
     * Seven popup footer texts, each found by its own id. A TextView cast also accepts subclasses
     * such as Button or EditText, so these ids tolerate many view classes without failing.
     */
    public final TextView popupFooterOneText;
    public final TextView popupFooterTwoText;
    public final TextView popupFooterThreeText;
    public final TextView popupFooterFourText;
    public final TextView popupFooterFiveText;
    public final TextView popupFooterSixText;
    public final TextView popupFooterSevenText;
    /**
     * AutoCompleteTextView descends from EditText. The cast accepts it or a subclass, and no
     * adapter or item list is attached here.
     */
    @NonNull
    public final AutoCompleteTextView presetDropdown;
    /**
     * Three slider labels for four sliders; this class sets no pairing between labels and sliders.
     */
    public final TextView sliderLabelOneText;
    public final TextView sliderLabelTwoText;
    public final TextView sliderLabelThreeText;
    @NonNull
    public final TextView presetHintText;
    /**
     * Six value texts for four sliders. Which text shows which slider's value is not fixed in this
     * class.
     */
    public final TextView sliderValueOneText;
    public final TextView sliderValueTwoText;
    public final TextView sliderValueThreeText;
    public final TextView sliderValueFourText;
    public final TextView sliderValueFiveText;
    public final TextView sliderValueSixText;
    /**
     * Parameters follow bind's lookup order, not the order of the field declarations. To add a
     * view, insert its parameter here and its lookup at the same position in bind's argument list.
     * Many neighbouring parameters share the type TextView or View, so a lookup placed one slot
     * off still compiles but binds the wrong view to a field.
     */
    public CameraScreenBinding(
            @NonNull ConstraintLayout rootView,
            @NonNull android.widget.TextView titleText,
            @NonNull android.widget.TextView subtitleText,
            @NonNull com.google.android.material.button.MaterialButton primaryButton,
            @NonNull android.widget.TextView captionText,
            @NonNull com.google.android.material.button.MaterialButton secondaryButton,
            @NonNull android.widget.FrameLayout overlayContainer,
            @NonNull android.widget.TextView hintText,
            @NonNull android.widget.TextView infoText,
            @NonNull android.widget.LinearLayout topPanel,
            @NonNull android.widget.TextView statusText,
            @NonNull com.google.android.material.button.MaterialButton actionButton,
            @NonNull android.widget.TextView timerText,
            @NonNull android.widget.TextView counterText,
            @NonNull android.widget.TextView modeText,
            @NonNull android.widget.TextView labelText,
            @NonNull android.widget.LinearLayout leftPanel,
            @NonNull android.widget.LinearLayout rightPanel,
            @NonNull android.widget.ImageButton backButton,
            @NonNull android.widget.ImageButton flashButton,
            @NonNull android.widget.ImageButton switchCameraButton,
            @NonNull android.widget.ImageButton galleryButton,
            @NonNull android.widget.ImageButton settingsButton,
            @NonNull android.widget.TextView zoomText,
            @NonNull android.widget.ImageButton gridButton,
            @NonNull android.widget.TextView exposureText,
            @NonNull android.widget.TextView focusText,
            @NonNull android.widget.ImageButton shutterButton,
            @NonNull com.google.android.material.button.MaterialButton recordButton,
            @NonNull com.google.android.material.button.MaterialButton pauseButton,
            @NonNull android.widget.ImageButton lensButton,
            @NonNull android.widget.ImageButton torchButton,
            @NonNull com.google.android.material.switchmaterial.SwitchMaterial autoModeSwitch,
            @NonNull android.widget.ImageButton closeButton,
            @NonNull android.widget.TextView resolutionText,
            @NonNull android.widget.TextView formatText,
            @NonNull android.widget.LinearLayout bottomPanel,
            @NonNull androidx.camera.view.PreviewView previewView,
            @NonNull android.view.View previewDivider,
            @NonNull android.widget.TextView histogramText,
            @NonNull android.widget.FrameLayout histogramContainer,
            @NonNull android.widget.TextView isoText,
            @NonNull android.widget.TextView shutterSpeedText,
            @NonNull android.widget.TextView exposureValueText,
            @NonNull android.widget.TextView whiteBalanceText,
            @NonNull android.widget.LinearLayout filterPanel,
            @NonNull android.view.View filterDivider,
            @NonNull android.widget.TextView filterNameText,
            @NonNull android.widget.LinearLayout effectPanel,
            @NonNull android.widget.TextView effectNameText,
            @NonNull android.widget.TextView effectValueText,
            @NonNull android.widget.TextView effectHintText,
            @NonNull android.widget.LinearLayout toolPanel,
            @NonNull android.widget.TextView toolTitleText,
            @NonNull android.widget.TextView toolHintText,
            @NonNull android.widget.ScrollView toolScroll,
            @NonNull android.widget.TextView toolLabelText,
            @NonNull android.widget.TextView toolValueText,
            @NonNull android.widget.TextView toolStatusText,
            @NonNull android.widget.LinearLayout toolContentPanel,
            @NonNull android.view.View toolDivider,
            @NonNull android.widget.TextView optionOneText,
            @NonNull android.widget.TextView optionTwoText,
            @NonNull android.widget.TextView optionThreeText,
            @NonNull android.widget.Button optionOneButton,
            @NonNull android.widget.Button optionTwoButton,
            @NonNull android.widget.Button optionThreeButton,
            @NonNull android.widget.Button optionFourButton,
            @NonNull android.widget.Button optionFiveButton,
            @NonNull android.widget.Button optionSixButton,
            @NonNull android.widget.Button optionSevenButton,
            @NonNull android.widget.Button optionEightButton,
            @NonNull android.widget.Button optionNineButton,
            @NonNull android.widget.LinearLayout footerPanel,
            @NonNull android.widget.TextView footerTitleText,
            @NonNull android.widget.TextView footerValueText,
            @NonNull android.view.View footerDivider,
            @NonNull android.widget.LinearLayout footerContentPanel,
            @NonNull android.widget.TextView footerLabelText,
            @NonNull android.widget.TextView footerHintText,
            @NonNull android.widget.FrameLayout popupContainer,
            @NonNull android.view.View popupDividerOne,
            @NonNull android.view.View popupDividerTwo,
            @NonNull android.view.View popupDividerThree,
            @NonNull android.view.View popupDividerFour,
            @NonNull android.view.View popupDividerFive,
            @NonNull android.widget.ScrollView popupScroll,
            @NonNull android.view.View popupDivider,
            @NonNull android.widget.LinearLayout popupContentPanel,
            @NonNull android.widget.TextView popupTitleText,
            @NonNull android.widget.TextView popupSubtitleText,
            @NonNull android.view.View popupSeparator,
            @NonNull android.widget.TextView popupLabelText,
            @NonNull android.widget.TextView popupValueText,
            @NonNull android.widget.TextView popupHintText,
            @NonNull android.widget.TextView popupStatusText,
            @NonNull android.view.View popupBottomDivider,
            @NonNull android.widget.TextView popupFooterOneText,
            @NonNull android.widget.TextView popupFooterTwoText,
            @NonNull android.widget.TextView popupFooterThreeText,
            @NonNull android.widget.TextView popupFooterFourText,
            @NonNull android.widget.TextView popupFooterFiveText,
            @NonNull android.widget.TextView popupFooterSixText,
            @NonNull android.widget.TextView popupFooterSevenText,
            @NonNull android.widget.TextView sliderLabelOneText,
            @NonNull android.widget.TextView sliderLabelTwoText,
            @NonNull android.widget.TextView sliderLabelThreeText,
            @NonNull android.widget.AutoCompleteTextView presetDropdown,
            @NonNull android.widget.TextView presetHintText,
            @NonNull com.google.android.material.slider.Slider exposureSlider,
            @NonNull com.google.android.material.slider.Slider zoomSlider,
            @NonNull com.google.android.material.slider.Slider focusSlider,
            @NonNull com.google.android.material.slider.Slider temperatureSlider,
            @NonNull android.widget.TextView sliderValueOneText,
            @NonNull android.widget.TextView sliderValueTwoText,
            @NonNull android.widget.TextView sliderValueThreeText,
            @NonNull android.widget.TextView sliderValueFourText,
            @NonNull android.widget.TextView sliderValueFiveText,
            @NonNull android.widget.TextView sliderValueSixText,
            @NonNull com.google.android.material.switchmaterial.SwitchMaterial gridSwitch,
            @NonNull android.widget.TextView gridStatusText,
            @NonNull android.widget.TextView gridHintText,
            @NonNull android.widget.TextView levelStatusText,
            @NonNull android.widget.TextView levelHintText,
            @NonNull android.widget.LinearLayout levelPanel,
            @NonNull android.view.TextureView cameraTextureView,
            @NonNull android.view.View levelDivider,
            @NonNull android.widget.TextView levelValueText) {
        // Only copies references in parameter order. No view is read or changed, so building a
        // binding has no effect on the tree.
        this.rootView = rootView;
        this.titleText = titleText;
        this.subtitleText = subtitleText;
        this.primaryButton = primaryButton;
        this.captionText = captionText;
        this.secondaryButton = secondaryButton;
        this.overlayContainer = overlayContainer;
        this.hintText = hintText;
        this.infoText = infoText;
        this.topPanel = topPanel;
        this.statusText = statusText;
        this.actionButton = actionButton;
        this.timerText = timerText;
        this.counterText = counterText;
        this.modeText = modeText;
        this.labelText = labelText;
        this.leftPanel = leftPanel;
        this.rightPanel = rightPanel;
        this.backButton = backButton;
        this.flashButton = flashButton;
        this.switchCameraButton = switchCameraButton;
        this.galleryButton = galleryButton;
        this.settingsButton = settingsButton;
        this.zoomText = zoomText;
        this.gridButton = gridButton;
        this.exposureText = exposureText;
        this.focusText = focusText;
        this.shutterButton = shutterButton;
        this.recordButton = recordButton;
        this.pauseButton = pauseButton;
        this.lensButton = lensButton;
        this.torchButton = torchButton;
        this.autoModeSwitch = autoModeSwitch;
        this.closeButton = closeButton;
        this.resolutionText = resolutionText;
        this.formatText = formatText;
        this.bottomPanel = bottomPanel;
        // previewView and cameraTextureView are stored independently; one being null does not
        // affect the other.
        this.previewView = previewView;
        this.previewDivider = previewDivider;
        this.histogramText = histogramText;
        this.histogramContainer = histogramContainer;
        this.isoText = isoText;
        this.shutterSpeedText = shutterSpeedText;
        this.exposureValueText = exposureValueText;
        this.whiteBalanceText = whiteBalanceText;
        this.filterPanel = filterPanel;
        this.filterDivider = filterDivider;
        this.filterNameText = filterNameText;
        this.effectPanel = effectPanel;
        this.effectNameText = effectNameText;
        this.effectValueText = effectValueText;
        this.effectHintText = effectHintText;
        this.toolPanel = toolPanel;
        this.toolTitleText = toolTitleText;
        this.toolHintText = toolHintText;
        this.toolScroll = toolScroll;
        this.toolLabelText = toolLabelText;
        this.toolValueText = toolValueText;
        this.toolStatusText = toolStatusText;
        this.toolContentPanel = toolContentPanel;
        this.toolDivider = toolDivider;
        this.optionOneText = optionOneText;
        this.optionTwoText = optionTwoText;
        this.optionThreeText = optionThreeText;
        this.optionOneButton = optionOneButton;
        this.optionTwoButton = optionTwoButton;
        this.optionThreeButton = optionThreeButton;
        this.optionFourButton = optionFourButton;
        this.optionFiveButton = optionFiveButton;
        this.optionSixButton = optionSixButton;
        this.optionSevenButton = optionSevenButton;
        this.optionEightButton = optionEightButton;
        this.optionNineButton = optionNineButton;
        this.footerPanel = footerPanel;
        this.footerTitleText = footerTitleText;
        this.footerValueText = footerValueText;
        this.footerDivider = footerDivider;
        this.footerContentPanel = footerContentPanel;
        this.footerLabelText = footerLabelText;
        this.footerHintText = footerHintText;
        this.popupContainer = popupContainer;
        this.popupDividerOne = popupDividerOne;
        this.popupDividerTwo = popupDividerTwo;
        this.popupDividerThree = popupDividerThree;
        this.popupDividerFour = popupDividerFour;
        this.popupDividerFive = popupDividerFive;
        this.popupScroll = popupScroll;
        this.popupDivider = popupDivider;
        this.popupContentPanel = popupContentPanel;
        this.popupTitleText = popupTitleText;
        this.popupSubtitleText = popupSubtitleText;
        this.popupSeparator = popupSeparator;
        this.popupLabelText = popupLabelText;
        this.popupValueText = popupValueText;
        this.popupHintText = popupHintText;
        this.popupStatusText = popupStatusText;
        this.popupBottomDivider = popupBottomDivider;
        this.popupFooterOneText = popupFooterOneText;
        this.popupFooterTwoText = popupFooterTwoText;
        this.popupFooterThreeText = popupFooterThreeText;
        this.popupFooterFourText = popupFooterFourText;
        this.popupFooterFiveText = popupFooterFiveText;
        this.popupFooterSixText = popupFooterSixText;
        this.popupFooterSevenText = popupFooterSevenText;
        this.sliderLabelOneText = sliderLabelOneText;
        this.sliderLabelTwoText = sliderLabelTwoText;
        this.sliderLabelThreeText = sliderLabelThreeText;
        this.presetDropdown = presetDropdown;
        this.presetHintText = presetHintText;
        this.exposureSlider = exposureSlider;
        this.zoomSlider = zoomSlider;
        this.focusSlider = focusSlider;
        this.temperatureSlider = temperatureSlider;
        this.sliderValueOneText = sliderValueOneText;
        this.sliderValueTwoText = sliderValueTwoText;
        this.sliderValueThreeText = sliderValueThreeText;
        this.sliderValueFourText = sliderValueFourText;
        this.sliderValueFiveText = sliderValueFiveText;
        this.sliderValueSixText = sliderValueSixText;
        this.gridSwitch = gridSwitch;
        this.gridStatusText = gridStatusText;
        this.gridHintText = gridHintText;
        this.levelStatusText = levelStatusText;
        this.levelHintText = levelHintText;
        this.levelPanel = levelPanel;
        this.cameraTextureView = cameraTextureView;
        this.levelDivider = levelDivider;
        // Last final assignment. Java rejects a constructor that leaves a final field unassigned,
        // so a new final field needs both a parameter and an assignment here.
        this.levelValueText = levelValueText;
    }

    // Views the screen's callers use that the constructor above does not take; set by bind.
    public LinearLayout pathPillsContainer;
    /**
     * Unlike the constructor fields these are not final. They stay null until bind sets them, and
     * a caller can replace them afterwards.
     */
    public TextView bondingStatusText;
    /**
     * Stored as a plain View with no cast, as are wifiPillIndicator and cellularPillIndicator, so
     * any view class works at these ids.
     */
    public View bondingStatusDot;
    public TextView wifiPillText;
    public View wifiPillIndicator;
    public TextView cellularPillText;
    public View cellularPillIndicator;
    /**
     * A binding built by calling the constructor directly, instead of through bind, leaves all
     * eight of these fields null.
     */
    public com.google.android.material.button.MaterialButton btnSubscriptionAction;

    /** Inflates R.layout.camera_screen and binds its views. */
    public static CameraScreenBinding inflate(android.view.LayoutInflater inflater) {
        // Inflates with no parent and attachToRoot false, so the returned tree is not attached
        // anywhere and the root's layout_ attributes produce no LayoutParams. The caller still has
        // to place rootView into a window or parent.
        return bind(inflater.inflate(com.evdavio.R.layout.camera_screen, null, false));
    }

    /** Binds the views of R.layout.camera_screen (ids named as the fields) under {@code root}. */
    public static CameraScreenBinding bind(View root) {
        // Each findViewById searches the whole subtree under root, including root itself, and
        // returns the first match, or null when the id is absent. The casts are checked only at
        // runtime: a view of the wrong class throws ClassCastException, and the constructor is
        // never reached.
        CameraScreenBinding b = new CameraScreenBinding(
                (ConstraintLayout) root,
                (TextView) root.findViewById(com.evdavio.R.id.titleText),
                (TextView) root.findViewById(com.evdavio.R.id.subtitleText),
                (com.google.android.material.button.MaterialButton) root.findViewById(com.evdavio.R.id.primaryButton),
                (TextView) root.findViewById(com.evdavio.R.id.captionText),
                (com.google.android.material.button.MaterialButton) root.findViewById(com.evdavio.R.id.secondaryButton),
                (FrameLayout) root.findViewById(com.evdavio.R.id.overlayContainer),
                (TextView) root.findViewById(com.evdavio.R.id.hintText),
                (TextView) root.findViewById(com.evdavio.R.id.infoText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.topPanel),
                (TextView) root.findViewById(com.evdavio.R.id.statusText),
                (com.google.android.material.button.MaterialButton) root.findViewById(com.evdavio.R.id.actionButton),
                (TextView) root.findViewById(com.evdavio.R.id.timerText),
                (TextView) root.findViewById(com.evdavio.R.id.counterText),
                (TextView) root.findViewById(com.evdavio.R.id.modeText),
                (TextView) root.findViewById(com.evdavio.R.id.labelText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.leftPanel),
                (LinearLayout) root.findViewById(com.evdavio.R.id.rightPanel),
                (ImageButton) root.findViewById(com.evdavio.R.id.backButton),
                (ImageButton) root.findViewById(com.evdavio.R.id.flashButton),
                (ImageButton) root.findViewById(com.evdavio.R.id.switchCameraButton),
                (ImageButton) root.findViewById(com.evdavio.R.id.galleryButton),
                (ImageButton) root.findViewById(com.evdavio.R.id.settingsButton),
                (TextView) root.findViewById(com.evdavio.R.id.zoomText),
                (ImageButton) root.findViewById(com.evdavio.R.id.gridButton),
                (TextView) root.findViewById(com.evdavio.R.id.exposureText),
                (TextView) root.findViewById(com.evdavio.R.id.focusText),
                (ImageButton) root.findViewById(com.evdavio.R.id.shutterButton),
                (com.google.android.material.button.MaterialButton) root.findViewById(com.evdavio.R.id.recordButton),
                (com.google.android.material.button.MaterialButton) root.findViewById(com.evdavio.R.id.pauseButton),
                (ImageButton) root.findViewById(com.evdavio.R.id.lensButton),
                (ImageButton) root.findViewById(com.evdavio.R.id.torchButton),
                (com.google.android.material.switchmaterial.SwitchMaterial) root.findViewById(com.evdavio.R.id.autoModeSwitch),
                (ImageButton) root.findViewById(com.evdavio.R.id.closeButton),
                (TextView) root.findViewById(com.evdavio.R.id.resolutionText),
                (TextView) root.findViewById(com.evdavio.R.id.formatText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.bottomPanel),
                (androidx.camera.view.PreviewView) root.findViewById(com.evdavio.R.id.previewView),
                root.findViewById(com.evdavio.R.id.previewDivider),
                (TextView) root.findViewById(com.evdavio.R.id.histogramText),
                (FrameLayout) root.findViewById(com.evdavio.R.id.histogramContainer),
                (TextView) root.findViewById(com.evdavio.R.id.isoText),
                (TextView) root.findViewById(com.evdavio.R.id.shutterSpeedText),
                (TextView) root.findViewById(com.evdavio.R.id.exposureValueText),
                (TextView) root.findViewById(com.evdavio.R.id.whiteBalanceText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.filterPanel),
                root.findViewById(com.evdavio.R.id.filterDivider),
                (TextView) root.findViewById(com.evdavio.R.id.filterNameText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.effectPanel),
                (TextView) root.findViewById(com.evdavio.R.id.effectNameText),
                (TextView) root.findViewById(com.evdavio.R.id.effectValueText),
                (TextView) root.findViewById(com.evdavio.R.id.effectHintText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.toolPanel),
                (TextView) root.findViewById(com.evdavio.R.id.toolTitleText),
                (TextView) root.findViewById(com.evdavio.R.id.toolHintText),
                (ScrollView) root.findViewById(com.evdavio.R.id.toolScroll),
                (TextView) root.findViewById(com.evdavio.R.id.toolLabelText),
                (TextView) root.findViewById(com.evdavio.R.id.toolValueText),
                (TextView) root.findViewById(com.evdavio.R.id.toolStatusText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.toolContentPanel),
                root.findViewById(com.evdavio.R.id.toolDivider),
                (TextView) root.findViewById(com.evdavio.R.id.optionOneText),
                (TextView) root.findViewById(com.evdavio.R.id.optionTwoText),
                (TextView) root.findViewById(com.evdavio.R.id.optionThreeText),
                (Button) root.findViewById(com.evdavio.R.id.optionOneButton),
                (Button) root.findViewById(com.evdavio.R.id.optionTwoButton),
                (Button) root.findViewById(com.evdavio.R.id.optionThreeButton),
                (Button) root.findViewById(com.evdavio.R.id.optionFourButton),
                (Button) root.findViewById(com.evdavio.R.id.optionFiveButton),
                (Button) root.findViewById(com.evdavio.R.id.optionSixButton),
                (Button) root.findViewById(com.evdavio.R.id.optionSevenButton),
                (Button) root.findViewById(com.evdavio.R.id.optionEightButton),
                (Button) root.findViewById(com.evdavio.R.id.optionNineButton),
                (LinearLayout) root.findViewById(com.evdavio.R.id.footerPanel),
                (TextView) root.findViewById(com.evdavio.R.id.footerTitleText),
                (TextView) root.findViewById(com.evdavio.R.id.footerValueText),
                root.findViewById(com.evdavio.R.id.footerDivider),
                (LinearLayout) root.findViewById(com.evdavio.R.id.footerContentPanel),
                (TextView) root.findViewById(com.evdavio.R.id.footerLabelText),
                (TextView) root.findViewById(com.evdavio.R.id.footerHintText),
                (FrameLayout) root.findViewById(com.evdavio.R.id.popupContainer),
                root.findViewById(com.evdavio.R.id.popupDividerOne),
                root.findViewById(com.evdavio.R.id.popupDividerTwo),
                root.findViewById(com.evdavio.R.id.popupDividerThree),
                root.findViewById(com.evdavio.R.id.popupDividerFour),
                root.findViewById(com.evdavio.R.id.popupDividerFive),
                (ScrollView) root.findViewById(com.evdavio.R.id.popupScroll),
                root.findViewById(com.evdavio.R.id.popupDivider),
                (LinearLayout) root.findViewById(com.evdavio.R.id.popupContentPanel),
                (TextView) root.findViewById(com.evdavio.R.id.popupTitleText),
                (TextView) root.findViewById(com.evdavio.R.id.popupSubtitleText),
                root.findViewById(com.evdavio.R.id.popupSeparator),
                (TextView) root.findViewById(com.evdavio.R.id.popupLabelText),
                (TextView) root.findViewById(com.evdavio.R.id.popupValueText),
                (TextView) root.findViewById(com.evdavio.R.id.popupHintText),
                (TextView) root.findViewById(com.evdavio.R.id.popupStatusText),
                root.findViewById(com.evdavio.R.id.popupBottomDivider),
                (TextView) root.findViewById(com.evdavio.R.id.popupFooterOneText),
                (TextView) root.findViewById(com.evdavio.R.id.popupFooterTwoText),
                (TextView) root.findViewById(com.evdavio.R.id.popupFooterThreeText),
                (TextView) root.findViewById(com.evdavio.R.id.popupFooterFourText),
                (TextView) root.findViewById(com.evdavio.R.id.popupFooterFiveText),
                (TextView) root.findViewById(com.evdavio.R.id.popupFooterSixText),
                (TextView) root.findViewById(com.evdavio.R.id.popupFooterSevenText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderLabelOneText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderLabelTwoText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderLabelThreeText),
                (AutoCompleteTextView) root.findViewById(com.evdavio.R.id.presetDropdown),
                (TextView) root.findViewById(com.evdavio.R.id.presetHintText),
                (com.google.android.material.slider.Slider) root.findViewById(com.evdavio.R.id.exposureSlider),
                (com.google.android.material.slider.Slider) root.findViewById(com.evdavio.R.id.zoomSlider),
                (com.google.android.material.slider.Slider) root.findViewById(com.evdavio.R.id.focusSlider),
                (com.google.android.material.slider.Slider) root.findViewById(com.evdavio.R.id.temperatureSlider),
                (TextView) root.findViewById(com.evdavio.R.id.sliderValueOneText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderValueTwoText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderValueThreeText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderValueFourText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderValueFiveText),
                (TextView) root.findViewById(com.evdavio.R.id.sliderValueSixText),
                (com.google.android.material.switchmaterial.SwitchMaterial) root.findViewById(com.evdavio.R.id.gridSwitch),
                (TextView) root.findViewById(com.evdavio.R.id.gridStatusText),
                (TextView) root.findViewById(com.evdavio.R.id.gridHintText),
                (TextView) root.findViewById(com.evdavio.R.id.levelStatusText),
                (TextView) root.findViewById(com.evdavio.R.id.levelHintText),
                (LinearLayout) root.findViewById(com.evdavio.R.id.levelPanel),
                (android.view.TextureView) root.findViewById(com.evdavio.R.id.cameraTextureView),
                root.findViewById(com.evdavio.R.id.levelDivider),
                (TextView) root.findViewById(com.evdavio.R.id.levelValueText));
        // These eight lookups run only after the constructor returns, so they can be changed or
        // removed without touching the constructor's parameter list.
        b.pathPillsContainer = (LinearLayout) root.findViewById(com.evdavio.R.id.pathPillsContainer);
        b.bondingStatusText = (TextView) root.findViewById(com.evdavio.R.id.bondingStatusText);
        b.bondingStatusDot = root.findViewById(com.evdavio.R.id.bondingStatusDot);
        b.wifiPillText = (TextView) root.findViewById(com.evdavio.R.id.wifiPillText);
        b.wifiPillIndicator = root.findViewById(com.evdavio.R.id.wifiPillIndicator);
        b.cellularPillText = (TextView) root.findViewById(com.evdavio.R.id.cellularPillText);
        b.cellularPillIndicator = root.findViewById(com.evdavio.R.id.cellularPillIndicator);
        // Cast to MaterialButton, so a plain Button at btnSubscriptionAction fails here after the
        // main binding has already been built.
        b.btnSubscriptionAction = (com.google.android.material.button.MaterialButton) root.findViewById(com.evdavio.R.id.btnSubscriptionAction);
        // The binding is complete here, except for any field whose id the layout lacks, which
        // remains null.
        return b;
    }
}
