/*
 * Builds and holds typed references to the views of the settings layout, so screen code can reach
 * each control through a final field instead of repeating id lookups. The static inflate method
 * inflates the layout without a parent and looks up each required id through requireView. It casts
 * each result to the widget class the field expects, then passes the values in order to the
 * constructor, which only stores them. Some ids are looked up only to prove they exist and are
 * then dropped. A missing id stops inflation with a NullPointerException that names the resource,
 * and a view of the wrong class stops it with a ClassCastException, so a binding returned by
 * inflate has a non-null value in every field. The hierarchy comes back detached and rooted at
 * rootScrollView, and the caller must attach it.
 */
package app.camera.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.materialswitch.MaterialSwitch;
import com.google.android.material.slider.Slider;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import util.ViewLookup;

/** View binding for {@code activity_settings.xml}. */
public final class ActivitySettingsBinding {

    /**
     * Root of the inflated hierarchy: the same object LayoutInflater returned in inflate, cast to
     * ScrollView. Every other field was looked up starting from this view. Because inflate passes
     * no parent, the root is attached to nothing when the binding is returned, so the screen has
     * to install it, for example as its content view, before any of these widgets appear. Views
     * whose ids inflate checks but does not keep can still be found later with findViewById on
     * this object.
     */
    public final ScrollView rootScrollView;
    /**
     * Typed as LinearLayout, so the XML element with this id must be a LinearLayout or one of its
     * subclasses, or the cast in inflate throws ClassCastException. The binding only keeps the
     * reference. Showing, hiding or filling the container is left to the screen code, and this
     * class changes no visibility at all.
     */
    public final LinearLayout abrSettingsContainer;
    /**
     * The badge views are plain TextViews fetched by id. The binding sets no text, color or
     * visibility on them, so they keep what the XML declares until screen code changes them.
     */
    public final TextView badgeMcrboxPro;
    public final TextView badgeWellariaPro;
    public final TextView badgeRecordUploadPro;
    /**
     * The only button typed as ImageButton; the others are MaterialButton. MaterialButton descends
     * from Button, not from ImageButton, so turning this element into a MaterialButton in the XML
     * would need the field, the constructor parameter and the cast in inflate changed together, or
     * inflate fails with ClassCastException.
     */
    public final ImageButton btnBack;
    /**
     * None of the MaterialButton fields gets a listener here. Click handling has to be registered
     * by the screen after inflate returns. Until then a tap does nothing beyond what the XML
     * itself declares.
     */
    public final MaterialButton btnClearLog;
    /**
     * The clipboard import buttons are separate fields, and nothing in the binding connects any of
     * them to the input fields whose names they share. Reading the clipboard and writing into
     * inputs such as inputRtmpServer or inputWellariaSrtHost is entirely up to the screen's click
     * handlers.
     */
    public final MaterialButton btnImportDestinationClipboard;
    public final MaterialButton btnImportWellariaRtmpClipboard;
    public final MaterialButton btnImportWellariaSrtClipboard;
    public final MaterialButton btnImportRtmpClipboard;
    public final MaterialButton btnWellariaForgetDevice;
    public final MaterialButton btnWellariaScanQr;
    public final MaterialButton btnPairMcrbox;
    public final MaterialButton btnRestoreDefaults;
    public final MaterialButton btnSave;
    public final MaterialButton btnShareLog;
    public final MaterialButton btnSubscriptionAction;
    public final MaterialButton btnUnpairMcrbox;
    /**
     * Another LinearLayout container kept only as a reference. If the XML wraps it in a different
     * layout class, the field type has to follow.
     */
    public final LinearLayout destinationSectionContainer;
    /**
     * The input fields come in two classes. Entries declared as AutoCompleteTextView, like this
     * one, offer a suggestion list once an adapter is set. Entries declared as TextInputEditText,
     * like inputEncoderExtraOptions, are plain text. Switching an XML element from one class to
     * the other requires the field type, the constructor parameter and the cast in inflate to
     * change in step.
     */
    public final AutoCompleteTextView inputAudioBitrate;
    public final AutoCompleteTextView inputAudioCodec;
    public final AutoCompleteTextView inputBFrames;
    public final AutoCompleteTextView inputBitDepth;
    public final AutoCompleteTextView inputColorFormat;
    public final AutoCompleteTextView inputColorSpace;
    /**
     * Kept alongside layoutEncoderExtraOptions as two separate fields. The binding does not link
     * them, so text is read from this field while anything shown on the TextInputLayout, such as
     * an error set through setError, goes through the other field.
     */
    public final TextInputEditText inputEncoderExtraOptions;
    public final AutoCompleteTextView inputEncoderPreset;
    public final AutoCompleteTextView inputFramerate;
    public final AutoCompleteTextView inputKeyframeInterval;
    /**
     * The binding returns widgets, not values. Whatever these edit texts hold, including counts or
     * port numbers, comes back from getText as characters that callers must parse and range-check
     * themselves. Integer.parseInt on an empty field, for example, throws NumberFormatException,
     * and a value like 99999 parses fine even if no valid port is that large.
     */
    public final TextInputEditText inputMaxAttempts;
    /**
     * The binding applies no input type, masking or filter to any edit text. Whether this key or
     * the passphrase fields below hide their characters is decided by the XML attributes alone,
     * and the binding does not change it.
     */
    public final TextInputEditText inputWellariaApiKey;
    public final AutoCompleteTextView inputWellariaBondingMode;
    public final TextInputEditText inputWellariaNdiHxName;
    public final TextInputEditText inputWellariaRtmpApplication;
    public final TextInputEditText inputWellariaRtmpPort;
    public final TextInputEditText inputWellariaRtmpServer;
    public final TextInputEditText inputWellariaServerHost;
    public final TextInputEditText inputWellariaServerPort;
    public final TextInputEditText inputWellariaSrtHost;
    public final TextInputEditText inputWellariaSrtPassphrase;
    public final TextInputEditText inputWellariaSrtPort;
    public final TextInputEditText inputWellariaSrtStreamId;
    public final TextInputEditText inputWellariaStreamKey;
    public final TextInputEditText inputWellariaUdpUrl;
    /**
     * Read and written as text through the widget. The binding neither clears it on inflate nor
     * copies its value anywhere, so the content persists only as long as the view and whatever
     * state the screen saves itself.
     */
    public final TextInputEditText inputPassphrase;
    public final TextInputEditText inputReconnectDelay;
    public final AutoCompleteTextView inputResolution;
    public final TextInputEditText inputRtmpApplication;
    public final TextInputEditText inputRtmpPort;
    public final TextInputEditText inputRtmpServer;
    public final TextInputEditText inputRtmpStreamKey;
    public final AutoCompleteTextView inputSampleRate;
    public final TextInputEditText inputSrtHost;
    public final TextInputEditText inputSrtPort;
    public final TextInputEditText inputStreamId;
    /**
     * Both TextInputLayout fields are held as wrappers. Their hint, error and helper text can be
     * set here without touching the edit text fields, which the binding keeps separately.
     */
    public final TextInputLayout layoutEncoderExtraOptions;
    public final TextInputLayout layoutMaxAttempts;
    /**
     * The RTMP settings container is kept, while layoutRtmpStreamKey, which inflate also requires,
     * is not. Code that needs that second container must look it up again on rootScrollView.
     */
    public final LinearLayout layoutRtmpSettings;
    public final LinearLayout layoutSrtLatency;
    /**
     * The link views are plain TextViews. The binding installs no movement method and no click
     * handler, so they react to taps only if the XML sets that up or the screen adds a listener
     * after inflate.
     */
    public final TextView linkPrivacyPolicy;
    public final TextView linkTermsOfService;
    /**
     * Held as a container and a status TextView. The binding writes nothing into the status text
     * and does not toggle the pairing container's visibility.
     */
    public final LinearLayout mcrboxPairingContainer;
    public final TextView mcrboxStatus;
    public final LinearLayout multiPhoneRoleContainer;
    /**
     * The only TextInputLayout among the wellaria* fields, which are otherwise LinearLayouts, one
     * TextView and none of the other classes. Generic code that hides these groups should use View
     * methods such as setVisibility, which work for both classes.
     */
    public final TextInputLayout wellariaApiKeyByolLayout;
    public final LinearLayout wellariaEgressConfigContainer;
    public final LinearLayout wellariaHighlight;
    public final LinearLayout wellariaManualServerContainer;
    public final LinearLayout wellariaNdiHxEgressContainer;
    public final LinearLayout wellariaRtmpEgressContainer;
    public final TextView wellariaSectionHeader;
    public final LinearLayout wellariaSettingsContainer;
    public final LinearLayout wellariaSrtEgressContainer;
    public final LinearLayout wellariaUdpEgressContainer;
    /**
     * The transport radio buttons are stored one by one, but their RadioGroup
     * (radioGroupTransport) is only confirmed to exist in inflate and then dropped. To find the
     * checked transport, code must test each button's isChecked or look the group up on
     * rootScrollView and call getCheckedRadioButtonId.
     */
    public final RadioButton radioWellaRia;
    public final RadioButton radioRecordUpload;
    /**
     * Unlike the transport group, this RadioGroup is kept. The provider choice can be read with
     * getCheckedRadioButtonId and compared with the ids of radioRecordUploadR2 and
     * radioRecordUploadS3. That call returns -1 when no button in the group is checked, so a fresh
     * layout with nothing preselected in the XML yields -1 rather than either provider.
     */
    public final RadioGroup radioRecordUploadProvider;
    public final RadioButton radioRecordUploadR2;
    public final RadioButton radioRecordUploadS3;
    public final RadioButton radioRtmp;
    public final RadioButton radioSrt;
    public final RadioButton radioUdp;
    /**
     * A LinearLayout that holds reconnect-related controls. Whether it is shown is not tied to
     * switchAutoReconnect anywhere in this class, so the screen has to keep the two in step.
     */
    public final LinearLayout reconnectOptionsContainer;
    public final LinearLayout recordUploadSettingsContainer;
    /**
     * Most section fields are LinearLayouts. sectionTsPackets and sectionVideoPreset are
     * TextInputLayouts even though they share the prefix, so code that treats sections uniformly
     * should rely only on the View API they have in common.
     */
    public final LinearLayout sectionAbr;
    public final LinearLayout sectionAudio;
    public final LinearLayout sectionBondingPreset;
    public final LinearLayout sectionDebugLogging;
    public final LinearLayout sectionEncoder;
    public final LinearLayout sectionMcrBox;
    public final LinearLayout sectionMultiPhoneBonding;
    public final LinearLayout sectionWellariaAdvanced;
    public final LinearLayout sectionWellariaRemoteControl;
    public final LinearLayout sectionWellariaServerConfig;
    public final LinearLayout sectionReconnect;
    /**
     * Typed as TextInputLayout, not LinearLayout. The cast in inflate checks this, so changing the
     * XML element to a plain layout would fail at inflate time even though the name suggests a
     * section container.
     */
    public final TextInputLayout sectionTsPackets;
    public final LinearLayout sectionVideoFull;
    public final TextInputLayout sectionVideoPreset;
    /**
     * The binding sets no range, step or starting value on any Slider; these come from the XML.
     * Slider values are floats, and the Material Slider rejects a value outside its valueFrom to
     * valueTo range, or off its stepSize, with an IllegalStateException. Code that restores saved
     * settings into these sliders must clamp and round them first.
     */
    public final Slider sliderAbrMaxBitrate;
    public final Slider sliderAbrMinBitrate;
    public final Slider sliderCellLatency;
    public final Slider sliderCellLoss;
    public final Slider sliderWellariaArqWindow;
    public final Slider sliderWellariaEgressLatency;
    public final Slider sliderSrtLatency;
    public final Slider sliderVideoBitrate;
    public final Slider sliderWifiLatency;
    public final Slider sliderWifiLoss;
    /**
     * Despite the spinner prefix, these are AutoCompleteTextViews, not android.widget.Spinner.
     * They have no getSelectedItemPosition. The current choice is the displayed text, and the
     * option list is whatever adapter the screen passes to setAdapter after inflate. Without an
     * adapter, the dropdown has nothing to show.
     */
    public final AutoCompleteTextView spinnerBondingPreset;
    public final AutoCompleteTextView spinnerGroupsPerBurst;
    public final AutoCompleteTextView spinnerMergeBuffer;
    public final AutoCompleteTextView spinnerMtu;
    public final AutoCompleteTextView spinnerMultiPhoneRole;
    public final AutoCompleteTextView spinnerWellariaRtmpPreset;
    public final AutoCompleteTextView spinnerWellariaServer;
    public final AutoCompleteTextView spinnerRtmpPreset;
    public final AutoCompleteTextView spinnerSocketsPerPath;
    public final AutoCompleteTextView spinnerTsPacketsPerIp;
    public final AutoCompleteTextView spinnerVideoCodec;
    public final AutoCompleteTextView spinnerVideoPreset;
    /**
     * These switches are SwitchMaterial. Their checked state starts as the XML declares and is
     * never set by the binding, so saved preferences have to be applied by the screen after
     * inflate returns.
     */
    public final SwitchMaterial switchAbrEnabled;
    public final SwitchMaterial switchAdvancedVideoSettings;
    public final SwitchMaterial switchAutoReconnect;
    public final SwitchMaterial switchExponentialBackoff;
    public final SwitchMaterial switchExternalCamera;
    public final SwitchMaterial switchFileLogging;
    public final SwitchMaterial switchHardwareEncoder;
    public final SwitchMaterial switchInfiniteRetries;
    public final SwitchMaterial switchMcrboxEnabled;
    public final SwitchMaterial switchMultiPhoneEnabled;
    /**
     * The only field typed MaterialSwitch. The other switches are SwitchMaterial, a separate
     * Material class, so neither can be cast to the other and each XML tag must match its field.
     * Both classes still share CompoundButton's isChecked and setOnCheckedChangeListener, so code
     * that only uses those can treat every switch alike.
     */
    public final MaterialSwitch switchWellariaConfigureOnServer;
    public final SwitchMaterial switchWellariaRemoteControl;
    public final SwitchMaterial switchWellariaRunProbe;
    public final SwitchMaterial switchWellariaUseAbr;
    /**
     * The value labels are independent TextViews. Nothing in the binding ties
     * textAbrMaxBitrateValue to sliderAbrMaxBitrate or any other label to its slider, so each
     * label shows its XML text until a slider listener in the screen updates it.
     */
    public final TextView textAbrMaxBitrateValue;
    public final TextView textAbrMinBitrateValue;
    public final TextView textAdvancedEncoderCapabilities;
    public final TextView textArqWindowValue;
    public final TextView textAudioCodecDescription;
    public final TextView textBondingModeDescription;
    public final TextView textBondingPresetDescription;
    public final TextView textCellLatencyValue;
    public final TextView textCellLossValue;
    public final TextView textGroupsPerBurstDescription;
    /**
     * A plain TextView. The binding writes no path or text into it, and any text it shows is set
     * by the screen.
     */
    public final TextView textLogFilePath;
    public final TextView textMergeBufferDescription;
    public final TextView textMtuDescription;
    public final TextView textMultiPhoneRoleDescription;
    public final TextView textWellariaDeviceId;
    public final TextView textWellariaEgressLatencyValue;
    public final TextView textWellariaRemoteControlStatus;
    public final TextView textWellariaRtmpPresetHelp;
    public final TextView textWellariaServerDescription;
    public final TextView textRecordUploadAuth;
    public final TextView textRecordUploadServer;
    public final TextView textRtmpPresetHelp;
    /**
     * Only a display view. The binding does not build or refresh any preview from inputRtmpServer,
     * inputRtmpApplication or inputRtmpStreamKey. Keeping this text current as those fields change
     * needs text watchers set up by the screen.
     */
    public final TextView textRtmpUrlPreview;
    public final TextView textSocketsPerPathDescription;
    public final TextView textSrtLatencyValue;
    public final TextView textSubscriptionDetail;
    public final TextView textSubscriptionTier;
    public final TextView textTsPacketsDescription;
    /**
     * Starts with whatever the XML declares, since the binding fills in no version string.
     */
    public final TextView textVersionInfo;
    public final TextView textVideoBitrateValue;
    public final TextView textWifiLatencyValue;
    public final TextView textWifiLossValue;
    /**
     * Only the toggle group is kept. btnWellariaErtmp, btnWellariaNdi, btnWellariaNdiHx,
     * btnWellariaRtmp, btnWellariaSrt and btnWellariaUdp are checked for presence in inflate but
     * have no fields.
     */
    public final MaterialButtonToggleGroup toggleWellariaEgress;
    /**
     * The transport option rows are separate from the radio buttons. A tap on a row does not check
     * its radio button unless the screen wires a click listener that does so.
     */
    public final LinearLayout transportOptionWellaRia;
    public final LinearLayout transportOptionRecordUpload;
    public final LinearLayout transportOptionRtmp;
    public final LinearLayout transportOptionSrt;
    public final LinearLayout transportOptionUdp;

    /**
     * Stores the views exactly as given, with no null checks and no lookups. A binding built
     * through this constructor directly holds whatever the caller passes, nulls included, and only
     * inflate guarantees non-null values. The parameters are positional and many share a class, so
     * swapping two arguments of the same type, such as btnSave and btnShareLog, still compiles and
     * silently binds the wrong widgets.
     */
    public ActivitySettingsBinding(ScrollView rootScrollView,
                            LinearLayout abrSettingsContainer,
                            TextView badgeMcrboxPro, TextView badgeWellariaPro, TextView badgeRecordUploadPro,
                            ImageButton btnBack, MaterialButton btnClearLog, MaterialButton btnImportDestinationClipboard,
                            MaterialButton btnImportWellariaRtmpClipboard, MaterialButton btnImportWellariaSrtClipboard,
                            MaterialButton btnImportRtmpClipboard, MaterialButton btnWellariaForgetDevice,
                            MaterialButton btnWellariaScanQr, MaterialButton btnPairMcrbox, MaterialButton btnRestoreDefaults,
                            MaterialButton btnSave, MaterialButton btnShareLog, MaterialButton btnSubscriptionAction,
                            MaterialButton btnUnpairMcrbox,
                            LinearLayout destinationSectionContainer,
                            AutoCompleteTextView inputAudioBitrate, AutoCompleteTextView inputAudioCodec,
                            AutoCompleteTextView inputBFrames, AutoCompleteTextView inputBitDepth,
                            AutoCompleteTextView inputColorFormat, AutoCompleteTextView inputColorSpace,
                            TextInputEditText inputEncoderExtraOptions, AutoCompleteTextView inputEncoderPreset,
                            AutoCompleteTextView inputFramerate, AutoCompleteTextView inputKeyframeInterval,
                            TextInputEditText inputMaxAttempts, TextInputEditText inputWellariaApiKey,
                            AutoCompleteTextView inputWellariaBondingMode, TextInputEditText inputWellariaNdiHxName,
                            TextInputEditText inputWellariaRtmpApplication, TextInputEditText inputWellariaRtmpPort,
                            TextInputEditText inputWellariaRtmpServer, TextInputEditText inputWellariaServerHost,
                            TextInputEditText inputWellariaServerPort, TextInputEditText inputWellariaSrtHost,
                            TextInputEditText inputWellariaSrtPassphrase, TextInputEditText inputWellariaSrtPort,
                            TextInputEditText inputWellariaSrtStreamId, TextInputEditText inputWellariaStreamKey,
                            TextInputEditText inputWellariaUdpUrl, TextInputEditText inputPassphrase,
                            TextInputEditText inputReconnectDelay, AutoCompleteTextView inputResolution,
                            TextInputEditText inputRtmpApplication, TextInputEditText inputRtmpPort,
                            TextInputEditText inputRtmpServer, TextInputEditText inputRtmpStreamKey,
                            AutoCompleteTextView inputSampleRate, TextInputEditText inputSrtHost,
                            TextInputEditText inputSrtPort, TextInputEditText inputStreamId,
                            TextInputLayout layoutEncoderExtraOptions, TextInputLayout layoutMaxAttempts,
                            LinearLayout layoutRtmpSettings, LinearLayout layoutSrtLatency,
                            TextView linkPrivacyPolicy, TextView linkTermsOfService,
                            LinearLayout mcrboxPairingContainer, TextView mcrboxStatus,
                            LinearLayout multiPhoneRoleContainer,
                            TextInputLayout wellariaApiKeyByolLayout, LinearLayout wellariaEgressConfigContainer,
                            LinearLayout wellariaHighlight, LinearLayout wellariaManualServerContainer,
                            LinearLayout wellariaNdiHxEgressContainer, LinearLayout wellariaRtmpEgressContainer,
                            TextView wellariaSectionHeader, LinearLayout wellariaSettingsContainer,
                            LinearLayout wellariaSrtEgressContainer, LinearLayout wellariaUdpEgressContainer,
                            RadioButton radioWellaRia, RadioButton radioRecordUpload, RadioGroup radioRecordUploadProvider,
                            RadioButton radioRecordUploadR2, RadioButton radioRecordUploadS3, RadioButton radioRtmp,
                            RadioButton radioSrt, RadioButton radioUdp,
                            LinearLayout reconnectOptionsContainer, LinearLayout recordUploadSettingsContainer,
                            LinearLayout sectionAbr, LinearLayout sectionAudio, LinearLayout sectionBondingPreset,
                            LinearLayout sectionDebugLogging, LinearLayout sectionEncoder, LinearLayout sectionMcrBox,
                            LinearLayout sectionMultiPhoneBonding, LinearLayout sectionWellariaAdvanced,
                            LinearLayout sectionWellariaRemoteControl, LinearLayout sectionWellariaServerConfig,
                            LinearLayout sectionReconnect, TextInputLayout sectionTsPackets,
                            LinearLayout sectionVideoFull, TextInputLayout sectionVideoPreset,
                            Slider sliderAbrMaxBitrate, Slider sliderAbrMinBitrate,
                            Slider sliderCellLatency, Slider sliderCellLoss, Slider sliderWellariaArqWindow,
                            Slider sliderWellariaEgressLatency, Slider sliderSrtLatency,
                            Slider sliderVideoBitrate, Slider sliderWifiLatency, Slider sliderWifiLoss,
                            AutoCompleteTextView spinnerBondingPreset, AutoCompleteTextView spinnerGroupsPerBurst,
                            AutoCompleteTextView spinnerMergeBuffer, AutoCompleteTextView spinnerMtu,
                            AutoCompleteTextView spinnerMultiPhoneRole,
                            AutoCompleteTextView spinnerWellariaRtmpPreset, AutoCompleteTextView spinnerWellariaServer,
                            AutoCompleteTextView spinnerRtmpPreset, AutoCompleteTextView spinnerSocketsPerPath,
                            AutoCompleteTextView spinnerTsPacketsPerIp, AutoCompleteTextView spinnerVideoCodec,
                            AutoCompleteTextView spinnerVideoPreset,
                            SwitchMaterial switchAbrEnabled, SwitchMaterial switchAdvancedVideoSettings,
                            SwitchMaterial switchAutoReconnect, SwitchMaterial switchExponentialBackoff,
                            SwitchMaterial switchExternalCamera, SwitchMaterial switchFileLogging,
                            SwitchMaterial switchHardwareEncoder, SwitchMaterial switchInfiniteRetries,
                            SwitchMaterial switchMcrboxEnabled, SwitchMaterial switchMultiPhoneEnabled,
                            MaterialSwitch switchWellariaConfigureOnServer, SwitchMaterial switchWellariaRemoteControl,
                            SwitchMaterial switchWellariaRunProbe, SwitchMaterial switchWellariaUseAbr,
                            TextView textAbrMaxBitrateValue, TextView textAbrMinBitrateValue,
                            TextView textAdvancedEncoderCapabilities, TextView textArqWindowValue,
                            TextView textAudioCodecDescription, TextView textBondingModeDescription,
                            TextView textBondingPresetDescription, TextView textCellLatencyValue,
                            TextView textCellLossValue, TextView textGroupsPerBurstDescription,
                            TextView textLogFilePath, TextView textMergeBufferDescription,
                            TextView textMtuDescription, TextView textMultiPhoneRoleDescription,
                            TextView textWellariaDeviceId, TextView textWellariaEgressLatencyValue,
                            TextView textWellariaRemoteControlStatus, TextView textWellariaRtmpPresetHelp,
                            TextView textWellariaServerDescription, TextView textRecordUploadAuth,
                            TextView textRecordUploadServer, TextView textRtmpPresetHelp, TextView textRtmpUrlPreview,
                            TextView textSocketsPerPathDescription, TextView textSrtLatencyValue,
                            TextView textSubscriptionDetail, TextView textSubscriptionTier,
                            TextView textTsPacketsDescription, TextView textVersionInfo, TextView textVideoBitrateValue,
                            TextView textWifiLatencyValue, TextView textWifiLossValue,
                            MaterialButtonToggleGroup toggleWellariaEgress,
                            LinearLayout transportOptionWellaRia, LinearLayout transportOptionRecordUpload,
                            LinearLayout transportOptionRtmp, LinearLayout transportOptionSrt,
                            LinearLayout transportOptionUdp) {
        // Every field is final, so Java requires each one to be assigned exactly once in this
        // constructor. Adding a view therefore means adding a field, a parameter, an assignment
        // here and a matching argument in inflate's constructor call, or the class will not
        // compile.
        this.rootScrollView = rootScrollView; this.abrSettingsContainer = abrSettingsContainer;
        this.badgeMcrboxPro = badgeMcrboxPro; this.badgeWellariaPro = badgeWellariaPro; this.badgeRecordUploadPro = badgeRecordUploadPro;
        this.btnBack = btnBack; this.btnClearLog = btnClearLog; this.btnImportDestinationClipboard = btnImportDestinationClipboard;
        this.btnImportWellariaRtmpClipboard = btnImportWellariaRtmpClipboard; this.btnImportWellariaSrtClipboard = btnImportWellariaSrtClipboard;
        this.btnImportRtmpClipboard = btnImportRtmpClipboard; this.btnWellariaForgetDevice = btnWellariaForgetDevice; this.btnWellariaScanQr = btnWellariaScanQr;
        this.btnPairMcrbox = btnPairMcrbox; this.btnRestoreDefaults = btnRestoreDefaults; this.btnSave = btnSave; this.btnShareLog = btnShareLog;
        this.btnSubscriptionAction = btnSubscriptionAction; this.btnUnpairMcrbox = btnUnpairMcrbox;
        this.destinationSectionContainer = destinationSectionContainer; this.inputAudioBitrate = inputAudioBitrate; this.inputAudioCodec = inputAudioCodec;
        this.inputBFrames = inputBFrames; this.inputBitDepth = inputBitDepth; this.inputColorFormat = inputColorFormat; this.inputColorSpace = inputColorSpace;
        this.inputEncoderExtraOptions = inputEncoderExtraOptions; this.inputEncoderPreset = inputEncoderPreset; this.inputFramerate = inputFramerate;
        this.inputKeyframeInterval = inputKeyframeInterval; this.inputMaxAttempts = inputMaxAttempts; this.inputWellariaApiKey = inputWellariaApiKey;
        this.inputWellariaBondingMode = inputWellariaBondingMode; this.inputWellariaNdiHxName = inputWellariaNdiHxName;
        this.inputWellariaRtmpApplication = inputWellariaRtmpApplication; this.inputWellariaRtmpPort = inputWellariaRtmpPort;
        this.inputWellariaRtmpServer = inputWellariaRtmpServer; this.inputWellariaServerHost = inputWellariaServerHost;
        this.inputWellariaServerPort = inputWellariaServerPort; this.inputWellariaSrtHost = inputWellariaSrtHost;
        this.inputWellariaSrtPassphrase = inputWellariaSrtPassphrase; this.inputWellariaSrtPort = inputWellariaSrtPort;
        this.inputWellariaSrtStreamId = inputWellariaSrtStreamId; this.inputWellariaStreamKey = inputWellariaStreamKey;
        this.inputWellariaUdpUrl = inputWellariaUdpUrl; this.inputPassphrase = inputPassphrase; this.inputReconnectDelay = inputReconnectDelay;
        this.inputResolution = inputResolution; this.inputRtmpApplication = inputRtmpApplication; this.inputRtmpPort = inputRtmpPort;
        this.inputRtmpServer = inputRtmpServer; this.inputRtmpStreamKey = inputRtmpStreamKey; this.inputSampleRate = inputSampleRate;
        this.inputSrtHost = inputSrtHost; this.inputSrtPort = inputSrtPort; this.inputStreamId = inputStreamId;
        this.layoutEncoderExtraOptions = layoutEncoderExtraOptions; this.layoutMaxAttempts = layoutMaxAttempts;
        this.layoutRtmpSettings = layoutRtmpSettings; this.layoutSrtLatency = layoutSrtLatency;
        this.linkPrivacyPolicy = linkPrivacyPolicy; this.linkTermsOfService = linkTermsOfService;
        this.mcrboxPairingContainer = mcrboxPairingContainer; this.mcrboxStatus = mcrboxStatus;
        this.multiPhoneRoleContainer = multiPhoneRoleContainer; this.wellariaApiKeyByolLayout = wellariaApiKeyByolLayout;
        this.wellariaEgressConfigContainer = wellariaEgressConfigContainer; this.wellariaHighlight = wellariaHighlight;
        this.wellariaManualServerContainer = wellariaManualServerContainer; this.wellariaNdiHxEgressContainer = wellariaNdiHxEgressContainer;
        this.wellariaRtmpEgressContainer = wellariaRtmpEgressContainer; this.wellariaSectionHeader = wellariaSectionHeader;
        this.wellariaSettingsContainer = wellariaSettingsContainer; this.wellariaSrtEgressContainer = wellariaSrtEgressContainer;
        this.wellariaUdpEgressContainer = wellariaUdpEgressContainer; this.radioWellaRia = radioWellaRia; this.radioRecordUpload = radioRecordUpload;
        this.radioRecordUploadProvider = radioRecordUploadProvider; this.radioRecordUploadR2 = radioRecordUploadR2;
        this.radioRecordUploadS3 = radioRecordUploadS3; this.radioRtmp = radioRtmp; this.radioSrt = radioSrt; this.radioUdp = radioUdp;
        this.reconnectOptionsContainer = reconnectOptionsContainer; this.recordUploadSettingsContainer = recordUploadSettingsContainer;
        this.sectionAbr = sectionAbr; this.sectionAudio = sectionAudio; this.sectionBondingPreset = sectionBondingPreset;
        this.sectionDebugLogging = sectionDebugLogging; this.sectionEncoder = sectionEncoder; this.sectionMcrBox = sectionMcrBox;
        this.sectionMultiPhoneBonding = sectionMultiPhoneBonding; this.sectionWellariaAdvanced = sectionWellariaAdvanced;
        this.sectionWellariaRemoteControl = sectionWellariaRemoteControl; this.sectionWellariaServerConfig = sectionWellariaServerConfig;
        this.sectionReconnect = sectionReconnect; this.sectionTsPackets = sectionTsPackets; this.sectionVideoFull = sectionVideoFull;
        this.sectionVideoPreset = sectionVideoPreset; this.sliderAbrMaxBitrate = sliderAbrMaxBitrate; this.sliderAbrMinBitrate = sliderAbrMinBitrate;
        this.sliderCellLatency = sliderCellLatency; this.sliderCellLoss = sliderCellLoss; this.sliderWellariaArqWindow = sliderWellariaArqWindow;
        this.sliderWellariaEgressLatency = sliderWellariaEgressLatency; this.sliderSrtLatency = sliderSrtLatency; this.sliderVideoBitrate = sliderVideoBitrate;
        this.sliderWifiLatency = sliderWifiLatency; this.sliderWifiLoss = sliderWifiLoss; this.spinnerBondingPreset = spinnerBondingPreset;
        this.spinnerGroupsPerBurst = spinnerGroupsPerBurst; this.spinnerMergeBuffer = spinnerMergeBuffer; this.spinnerMtu = spinnerMtu;
        this.spinnerMultiPhoneRole = spinnerMultiPhoneRole; this.spinnerWellariaRtmpPreset = spinnerWellariaRtmpPreset; this.spinnerWellariaServer = spinnerWellariaServer;
        this.spinnerRtmpPreset = spinnerRtmpPreset; this.spinnerSocketsPerPath = spinnerSocketsPerPath; this.spinnerTsPacketsPerIp = spinnerTsPacketsPerIp;
        this.spinnerVideoCodec = spinnerVideoCodec; this.spinnerVideoPreset = spinnerVideoPreset;
        this.switchAbrEnabled = switchAbrEnabled; this.switchAdvancedVideoSettings = switchAdvancedVideoSettings; this.switchAutoReconnect = switchAutoReconnect;
        this.switchExponentialBackoff = switchExponentialBackoff; this.switchExternalCamera = switchExternalCamera; this.switchFileLogging = switchFileLogging;
        this.switchHardwareEncoder = switchHardwareEncoder; this.switchInfiniteRetries = switchInfiniteRetries; this.switchMcrboxEnabled = switchMcrboxEnabled;
        this.switchMultiPhoneEnabled = switchMultiPhoneEnabled; this.switchWellariaConfigureOnServer = switchWellariaConfigureOnServer;
        this.switchWellariaRemoteControl = switchWellariaRemoteControl; this.switchWellariaRunProbe = switchWellariaRunProbe; this.switchWellariaUseAbr = switchWellariaUseAbr;
        this.textAbrMaxBitrateValue = textAbrMaxBitrateValue; this.textAbrMinBitrateValue = textAbrMinBitrateValue;
        this.textAdvancedEncoderCapabilities = textAdvancedEncoderCapabilities; this.textArqWindowValue = textArqWindowValue;
        this.textAudioCodecDescription = textAudioCodecDescription; this.textBondingModeDescription = textBondingModeDescription;
        this.textBondingPresetDescription = textBondingPresetDescription; this.textCellLatencyValue = textCellLatencyValue;
        this.textCellLossValue = textCellLossValue; this.textGroupsPerBurstDescription = textGroupsPerBurstDescription;
        this.textLogFilePath = textLogFilePath; this.textMergeBufferDescription = textMergeBufferDescription;
        this.textMtuDescription = textMtuDescription; this.textMultiPhoneRoleDescription = textMultiPhoneRoleDescription;
        this.textWellariaDeviceId = textWellariaDeviceId; this.textWellariaEgressLatencyValue = textWellariaEgressLatencyValue;
        this.textWellariaRemoteControlStatus = textWellariaRemoteControlStatus; this.textWellariaRtmpPresetHelp = textWellariaRtmpPresetHelp;
        this.textWellariaServerDescription = textWellariaServerDescription; this.textRecordUploadAuth = textRecordUploadAuth;
        this.textRecordUploadServer = textRecordUploadServer; this.textRtmpPresetHelp = textRtmpPresetHelp; this.textRtmpUrlPreview = textRtmpUrlPreview;
        this.textSocketsPerPathDescription = textSocketsPerPathDescription; this.textSrtLatencyValue = textSrtLatencyValue;
        this.textSubscriptionDetail = textSubscriptionDetail; this.textSubscriptionTier = textSubscriptionTier;
        this.textTsPacketsDescription = textTsPacketsDescription; this.textVersionInfo = textVersionInfo; this.textVideoBitrateValue = textVideoBitrateValue;
        this.textWifiLatencyValue = textWifiLatencyValue; this.textWifiLossValue = textWifiLossValue; this.toggleWellariaEgress = toggleWellariaEgress;
        this.transportOptionWellaRia = transportOptionWellaRia; this.transportOptionRecordUpload = transportOptionRecordUpload;
        this.transportOptionRtmp = transportOptionRtmp; this.transportOptionSrt = transportOptionSrt; this.transportOptionUdp = transportOptionUdp;
    }

    /**
     * Inflates the layout and collects its views in a fixed order. Each requireView call returns a
     * view or throws, and each cast succeeds or throws, so the first missing id or wrong class
     * ends the whole call and no partly filled binding is ever returned. Each call inflates a
     * fresh hierarchy, so two calls give two independent bindings whose widgets share no state.
     */
    public static ActivitySettingsBinding inflate(LayoutInflater inflater) {
        // Passing a null parent with attachToRoot false returns the layout's own root element,
        // detached. With no parent, the layout_ attributes on that root element are not resolved
        // against any container. The code that later attaches rootScrollView determines how it is
        // sized.
        View view = inflater.inflate(com.evdavio.R.layout.activity_settings, null, false);
        // Each lookup starts from the freshly inflated root. The cast ties the XML class to the
        // field type: an element whose class is LinearLayout or a subclass of it passes. A
        // FrameLayout under this id would throw ClassCastException right here, before any later id
        // is checked.
        LinearLayout abrSettingsContainer = (LinearLayout) requireView(view, com.evdavio.R.id.abrSettingsContainer);
        TextView badgeMcrboxPro = (TextView) requireView(view, com.evdavio.R.id.badgeMcrboxPro);
        TextView badgeWellariaPro = (TextView) requireView(view, com.evdavio.R.id.badgeWellariaPro);
        TextView badgeRecordUploadPro = (TextView) requireView(view, com.evdavio.R.id.badgeRecordUploadPro);
        ImageButton btnBack = (ImageButton) requireView(view, com.evdavio.R.id.btnBack);
        MaterialButton btnClearLog = (MaterialButton) requireView(view, com.evdavio.R.id.btnClearLog);
        MaterialButton btnImportDestinationClipboard = (MaterialButton) requireView(view, com.evdavio.R.id.btnImportDestinationClipboard);
        MaterialButton btnImportWellariaRtmpClipboard = (MaterialButton) requireView(view, com.evdavio.R.id.btnImportWellariaRtmpClipboard);
        MaterialButton btnImportWellariaSrtClipboard = (MaterialButton) requireView(view, com.evdavio.R.id.btnImportWellariaSrtClipboard);
        MaterialButton btnImportRtmpClipboard = (MaterialButton) requireView(view, com.evdavio.R.id.btnImportRtmpClipboard);
        // The return value is discarded, so this id must exist for inflate to succeed, yet no
        // field holds it. The screen can reach this button only through its own lookup on
        // rootScrollView, or through the checked-button callbacks of toggleWellariaEgress. No cast
        // is applied, so any view class meets the check.
        requireView(view, com.evdavio.R.id.btnWellariaErtmp);
        MaterialButton btnWellariaForgetDevice = (MaterialButton) requireView(view, com.evdavio.R.id.btnWellariaForgetDevice);
        // This is a presence-only check like btnWellariaErtmp. No field is kept and no class is
        // enforced.
        requireView(view, com.evdavio.R.id.btnWellariaNdi);
        requireView(view, com.evdavio.R.id.btnWellariaNdiHx);
        requireView(view, com.evdavio.R.id.btnWellariaRtmp);
        MaterialButton btnWellariaScanQr = (MaterialButton) requireView(view, com.evdavio.R.id.btnWellariaScanQr);
        requireView(view, com.evdavio.R.id.btnWellariaSrt);
        requireView(view, com.evdavio.R.id.btnWellariaUdp);
        MaterialButton btnPairMcrbox = (MaterialButton) requireView(view, com.evdavio.R.id.btnPairMcrbox);
        MaterialButton btnRestoreDefaults = (MaterialButton) requireView(view, com.evdavio.R.id.btnRestoreDefaults);
        MaterialButton btnSave = (MaterialButton) requireView(view, com.evdavio.R.id.btnSave);
        MaterialButton btnShareLog = (MaterialButton) requireView(view, com.evdavio.R.id.btnShareLog);
        MaterialButton btnSubscriptionAction = (MaterialButton) requireView(view, com.evdavio.R.id.btnSubscriptionAction);
        MaterialButton btnUnpairMcrbox = (MaterialButton) requireView(view, com.evdavio.R.id.btnUnpairMcrbox);
        LinearLayout destinationSectionContainer = (LinearLayout) requireView(view, com.evdavio.R.id.destinationSectionContainer);
        // Two more presence-only lookups. Renaming or removing either id in the XML makes inflate
        // throw the NullPointerException from requireView at runtime, even though nothing in this
        // class reads these views afterwards.
        requireView(view, com.evdavio.R.id.externalCameraStatus);
        requireView(view, com.evdavio.R.id.hardwareEncoderStatus);
        AutoCompleteTextView inputAudioBitrate = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputAudioBitrate);
        AutoCompleteTextView inputAudioCodec = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputAudioCodec);
        AutoCompleteTextView inputBFrames = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputBFrames);
        AutoCompleteTextView inputBitDepth = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputBitDepth);
        AutoCompleteTextView inputColorFormat = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputColorFormat);
        AutoCompleteTextView inputColorSpace = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputColorSpace);
        TextInputEditText inputEncoderExtraOptions = (TextInputEditText) requireView(view, com.evdavio.R.id.inputEncoderExtraOptions);
        AutoCompleteTextView inputEncoderPreset = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputEncoderPreset);
        AutoCompleteTextView inputFramerate = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputFramerate);
        AutoCompleteTextView inputKeyframeInterval = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputKeyframeInterval);
        TextInputEditText inputMaxAttempts = (TextInputEditText) requireView(view, com.evdavio.R.id.inputMaxAttempts);
        TextInputEditText inputWellariaApiKey = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaApiKey);
        AutoCompleteTextView inputWellariaBondingMode = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputWellariaBondingMode);
        TextInputEditText inputWellariaNdiHxName = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaNdiHxName);
        TextInputEditText inputWellariaRtmpApplication = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaRtmpApplication);
        TextInputEditText inputWellariaRtmpPort = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaRtmpPort);
        TextInputEditText inputWellariaRtmpServer = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaRtmpServer);
        TextInputEditText inputWellariaServerHost = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaServerHost);
        TextInputEditText inputWellariaServerPort = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaServerPort);
        TextInputEditText inputWellariaSrtHost = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaSrtHost);
        TextInputEditText inputWellariaSrtPassphrase = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaSrtPassphrase);
        TextInputEditText inputWellariaSrtPort = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaSrtPort);
        TextInputEditText inputWellariaSrtStreamId = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaSrtStreamId);
        TextInputEditText inputWellariaStreamKey = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaStreamKey);
        TextInputEditText inputWellariaUdpUrl = (TextInputEditText) requireView(view, com.evdavio.R.id.inputWellariaUdpUrl);
        TextInputEditText inputPassphrase = (TextInputEditText) requireView(view, com.evdavio.R.id.inputPassphrase);
        TextInputEditText inputReconnectDelay = (TextInputEditText) requireView(view, com.evdavio.R.id.inputReconnectDelay);
        AutoCompleteTextView inputResolution = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputResolution);
        TextInputEditText inputRtmpApplication = (TextInputEditText) requireView(view, com.evdavio.R.id.inputRtmpApplication);
        TextInputEditText inputRtmpPort = (TextInputEditText) requireView(view, com.evdavio.R.id.inputRtmpPort);
        TextInputEditText inputRtmpServer = (TextInputEditText) requireView(view, com.evdavio.R.id.inputRtmpServer);
        TextInputEditText inputRtmpStreamKey = (TextInputEditText) requireView(view, com.evdavio.R.id.inputRtmpStreamKey);
        AutoCompleteTextView inputSampleRate = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.inputSampleRate);
        TextInputEditText inputSrtHost = (TextInputEditText) requireView(view, com.evdavio.R.id.inputSrtHost);
        TextInputEditText inputSrtPort = (TextInputEditText) requireView(view, com.evdavio.R.id.inputSrtPort);
        TextInputEditText inputStreamId = (TextInputEditText) requireView(view, com.evdavio.R.id.inputStreamId);
        TextInputLayout layoutEncoderExtraOptions = (TextInputLayout) requireView(view, com.evdavio.R.id.layoutEncoderExtraOptions);
        TextInputLayout layoutMaxAttempts = (TextInputLayout) requireView(view, com.evdavio.R.id.layoutMaxAttempts);
        LinearLayout layoutRtmpSettings = (LinearLayout) requireView(view, com.evdavio.R.id.layoutRtmpSettings);
        // Required but not kept, while the edit text inputRtmpStreamKey is kept as a field.
        // Anything the screen does to this container, such as hiding it, needs a fresh
        // findViewById on rootScrollView.
        requireView(view, com.evdavio.R.id.layoutRtmpStreamKey);
        LinearLayout layoutSrtLatency = (LinearLayout) requireView(view, com.evdavio.R.id.layoutSrtLatency);
        TextView linkPrivacyPolicy = (TextView) requireView(view, com.evdavio.R.id.linkPrivacyPolicy);
        TextView linkTermsOfService = (TextView) requireView(view, com.evdavio.R.id.linkTermsOfService);
        LinearLayout mcrboxPairingContainer = (LinearLayout) requireView(view, com.evdavio.R.id.mcrboxPairingContainer);
        TextView mcrboxStatus = (TextView) requireView(view, com.evdavio.R.id.mcrboxStatus);
        LinearLayout multiPhoneRoleContainer = (LinearLayout) requireView(view, com.evdavio.R.id.multiPhoneRoleContainer);
        // Presence-only. The container has to exist in the layout for inflate to succeed, but it
        // has no field, so the binding gives no direct way to show or hide it.
        requireView(view, com.evdavio.R.id.networkStressTestContainer);
        TextInputLayout wellariaApiKeyByolLayout = (TextInputLayout) requireView(view, com.evdavio.R.id.wellariaApiKeyByolLayout);
        LinearLayout wellariaEgressConfigContainer = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaEgressConfigContainer);
        LinearLayout wellariaHighlight = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaHighlight);
        LinearLayout wellariaManualServerContainer = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaManualServerContainer);
        LinearLayout wellariaNdiHxEgressContainer = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaNdiHxEgressContainer);
        LinearLayout wellariaRtmpEgressContainer = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaRtmpEgressContainer);
        TextView wellariaSectionHeader = (TextView) requireView(view, com.evdavio.R.id.wellariaSectionHeader);
        LinearLayout wellariaSettingsContainer = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaSettingsContainer);
        LinearLayout wellariaSrtEgressContainer = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaSrtEgressContainer);
        LinearLayout wellariaUdpEgressContainer = (LinearLayout) requireView(view, com.evdavio.R.id.wellariaUdpEgressContainer);
        // Required to exist but dropped. The individual radio buttons below are what the binding
        // keeps, as noted at radioWellaRia.
        requireView(view, com.evdavio.R.id.radioGroupTransport);
        RadioButton radioWellaRia = (RadioButton) requireView(view, com.evdavio.R.id.radioWellaRia);
        RadioButton radioRecordUpload = (RadioButton) requireView(view, com.evdavio.R.id.radioRecordUpload);
        RadioGroup radioRecordUploadProvider = (RadioGroup) requireView(view, com.evdavio.R.id.radioRecordUploadProvider);
        RadioButton radioRecordUploadR2 = (RadioButton) requireView(view, com.evdavio.R.id.radioRecordUploadR2);
        RadioButton radioRecordUploadS3 = (RadioButton) requireView(view, com.evdavio.R.id.radioRecordUploadS3);
        RadioButton radioRtmp = (RadioButton) requireView(view, com.evdavio.R.id.radioRtmp);
        RadioButton radioSrt = (RadioButton) requireView(view, com.evdavio.R.id.radioSrt);
        RadioButton radioUdp = (RadioButton) requireView(view, com.evdavio.R.id.radioUdp);
        LinearLayout reconnectOptionsContainer = (LinearLayout) requireView(view, com.evdavio.R.id.reconnectOptionsContainer);
        LinearLayout recordUploadSettingsContainer = (LinearLayout) requireView(view, com.evdavio.R.id.recordUploadSettingsContainer);
        LinearLayout sectionAbr = (LinearLayout) requireView(view, com.evdavio.R.id.sectionAbr);
        LinearLayout sectionAudio = (LinearLayout) requireView(view, com.evdavio.R.id.sectionAudio);
        LinearLayout sectionBondingPreset = (LinearLayout) requireView(view, com.evdavio.R.id.sectionBondingPreset);
        LinearLayout sectionDebugLogging = (LinearLayout) requireView(view, com.evdavio.R.id.sectionDebugLogging);
        LinearLayout sectionEncoder = (LinearLayout) requireView(view, com.evdavio.R.id.sectionEncoder);
        LinearLayout sectionMcrBox = (LinearLayout) requireView(view, com.evdavio.R.id.sectionMcrBox);
        LinearLayout sectionMultiPhoneBonding = (LinearLayout) requireView(view, com.evdavio.R.id.sectionMultiPhoneBonding);
        LinearLayout sectionWellariaAdvanced = (LinearLayout) requireView(view, com.evdavio.R.id.sectionWellariaAdvanced);
        LinearLayout sectionWellariaRemoteControl = (LinearLayout) requireView(view, com.evdavio.R.id.sectionWellariaRemoteControl);
        LinearLayout sectionWellariaServerConfig = (LinearLayout) requireView(view, com.evdavio.R.id.sectionWellariaServerConfig);
        LinearLayout sectionReconnect = (LinearLayout) requireView(view, com.evdavio.R.id.sectionReconnect);
        // Presence-only for the container. Its text views and action button, textSubscriptionTier,
        // textSubscriptionDetail and btnSubscriptionAction, are kept as fields, while the section
        // wrapping them is not.
        requireView(view, com.evdavio.R.id.sectionSubscription);
        // Cast to TextInputLayout, unlike the neighbouring section lookups. Here the XML must
        // declare a TextInputLayout or a subclass of it under this id.
        TextInputLayout sectionTsPackets = (TextInputLayout) requireView(view, com.evdavio.R.id.sectionTsPackets);
        LinearLayout sectionVideoFull = (LinearLayout) requireView(view, com.evdavio.R.id.sectionVideoFull);
        TextInputLayout sectionVideoPreset = (TextInputLayout) requireView(view, com.evdavio.R.id.sectionVideoPreset);
        Slider sliderAbrMaxBitrate = (Slider) requireView(view, com.evdavio.R.id.sliderAbrMaxBitrate);
        Slider sliderAbrMinBitrate = (Slider) requireView(view, com.evdavio.R.id.sliderAbrMinBitrate);
        Slider sliderCellLatency = (Slider) requireView(view, com.evdavio.R.id.sliderCellLatency);
        Slider sliderCellLoss = (Slider) requireView(view, com.evdavio.R.id.sliderCellLoss);
        Slider sliderWellariaArqWindow = (Slider) requireView(view, com.evdavio.R.id.sliderWellariaArqWindow);
        Slider sliderWellariaEgressLatency = (Slider) requireView(view, com.evdavio.R.id.sliderWellariaEgressLatency);
        Slider sliderSrtLatency = (Slider) requireView(view, com.evdavio.R.id.sliderSrtLatency);
        Slider sliderVideoBitrate = (Slider) requireView(view, com.evdavio.R.id.sliderVideoBitrate);
        Slider sliderWifiLatency = (Slider) requireView(view, com.evdavio.R.id.sliderWifiLatency);
        Slider sliderWifiLoss = (Slider) requireView(view, com.evdavio.R.id.sliderWifiLoss);
        AutoCompleteTextView spinnerBondingPreset = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerBondingPreset);
        AutoCompleteTextView spinnerGroupsPerBurst = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerGroupsPerBurst);
        AutoCompleteTextView spinnerMergeBuffer = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerMergeBuffer);
        AutoCompleteTextView spinnerMtu = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerMtu);
        AutoCompleteTextView spinnerMultiPhoneRole = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerMultiPhoneRole);
        AutoCompleteTextView spinnerWellariaRtmpPreset = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerWellariaRtmpPreset);
        AutoCompleteTextView spinnerWellariaServer = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerWellariaServer);
        AutoCompleteTextView spinnerRtmpPreset = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerRtmpPreset);
        AutoCompleteTextView spinnerSocketsPerPath = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerSocketsPerPath);
        AutoCompleteTextView spinnerTsPacketsPerIp = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerTsPacketsPerIp);
        AutoCompleteTextView spinnerVideoCodec = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerVideoCodec);
        AutoCompleteTextView spinnerVideoPreset = (AutoCompleteTextView) requireView(view, com.evdavio.R.id.spinnerVideoPreset);
        SwitchMaterial switchAbrEnabled = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchAbrEnabled);
        SwitchMaterial switchAdvancedVideoSettings = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchAdvancedVideoSettings);
        SwitchMaterial switchAutoReconnect = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchAutoReconnect);
        SwitchMaterial switchExponentialBackoff = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchExponentialBackoff);
        SwitchMaterial switchExternalCamera = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchExternalCamera);
        SwitchMaterial switchFileLogging = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchFileLogging);
        SwitchMaterial switchHardwareEncoder = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchHardwareEncoder);
        SwitchMaterial switchInfiniteRetries = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchInfiniteRetries);
        SwitchMaterial switchMcrboxEnabled = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchMcrboxEnabled);
        SwitchMaterial switchMultiPhoneEnabled = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchMultiPhoneEnabled);
        // The one MaterialSwitch cast. If the XML element becomes a SwitchMaterial, or another
        // switch becomes a MaterialSwitch, the matching cast, field and constructor parameter all
        // have to change with it.
        MaterialSwitch switchWellariaConfigureOnServer = (MaterialSwitch) requireView(view, com.evdavio.R.id.switchWellariaConfigureOnServer);
        SwitchMaterial switchWellariaRemoteControl = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchWellariaRemoteControl);
        SwitchMaterial switchWellariaRunProbe = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchWellariaRunProbe);
        SwitchMaterial switchWellariaUseAbr = (SwitchMaterial) requireView(view, com.evdavio.R.id.switchWellariaUseAbr);
        TextView textAbrMaxBitrateValue = (TextView) requireView(view, com.evdavio.R.id.textAbrMaxBitrateValue);
        TextView textAbrMinBitrateValue = (TextView) requireView(view, com.evdavio.R.id.textAbrMinBitrateValue);
        TextView textAdvancedEncoderCapabilities = (TextView) requireView(view, com.evdavio.R.id.textAdvancedEncoderCapabilities);
        TextView textArqWindowValue = (TextView) requireView(view, com.evdavio.R.id.textArqWindowValue);
        TextView textAudioCodecDescription = (TextView) requireView(view, com.evdavio.R.id.textAudioCodecDescription);
        TextView textBondingModeDescription = (TextView) requireView(view, com.evdavio.R.id.textBondingModeDescription);
        TextView textBondingPresetDescription = (TextView) requireView(view, com.evdavio.R.id.textBondingPresetDescription);
        TextView textCellLatencyValue = (TextView) requireView(view, com.evdavio.R.id.textCellLatencyValue);
        TextView textCellLossValue = (TextView) requireView(view, com.evdavio.R.id.textCellLossValue);
        TextView textGroupsPerBurstDescription = (TextView) requireView(view, com.evdavio.R.id.textGroupsPerBurstDescription);
        TextView textLogFilePath = (TextView) requireView(view, com.evdavio.R.id.textLogFilePath);
        TextView textMergeBufferDescription = (TextView) requireView(view, com.evdavio.R.id.textMergeBufferDescription);
        TextView textMtuDescription = (TextView) requireView(view, com.evdavio.R.id.textMtuDescription);
        TextView textMultiPhoneRoleDescription = (TextView) requireView(view, com.evdavio.R.id.textMultiPhoneRoleDescription);
        TextView textWellariaDeviceId = (TextView) requireView(view, com.evdavio.R.id.textWellariaDeviceId);
        TextView textWellariaEgressLatencyValue = (TextView) requireView(view, com.evdavio.R.id.textWellariaEgressLatencyValue);
        TextView textWellariaRemoteControlStatus = (TextView) requireView(view, com.evdavio.R.id.textWellariaRemoteControlStatus);
        TextView textWellariaRtmpPresetHelp = (TextView) requireView(view, com.evdavio.R.id.textWellariaRtmpPresetHelp);
        TextView textWellariaServerDescription = (TextView) requireView(view, com.evdavio.R.id.textWellariaServerDescription);
        TextView textRecordUploadAuth = (TextView) requireView(view, com.evdavio.R.id.textRecordUploadAuth);
        TextView textRecordUploadServer = (TextView) requireView(view, com.evdavio.R.id.textRecordUploadServer);
        TextView textRtmpPresetHelp = (TextView) requireView(view, com.evdavio.R.id.textRtmpPresetHelp);
        TextView textRtmpUrlPreview = (TextView) requireView(view, com.evdavio.R.id.textRtmpUrlPreview);
        TextView textSocketsPerPathDescription = (TextView) requireView(view, com.evdavio.R.id.textSocketsPerPathDescription);
        TextView textSrtLatencyValue = (TextView) requireView(view, com.evdavio.R.id.textSrtLatencyValue);
        TextView textSubscriptionDetail = (TextView) requireView(view, com.evdavio.R.id.textSubscriptionDetail);
        TextView textSubscriptionTier = (TextView) requireView(view, com.evdavio.R.id.textSubscriptionTier);
        TextView textTsPacketsDescription = (TextView) requireView(view, com.evdavio.R.id.textTsPacketsDescription);
        TextView textVersionInfo = (TextView) requireView(view, com.evdavio.R.id.textVersionInfo);
        TextView textVideoBitrateValue = (TextView) requireView(view, com.evdavio.R.id.textVideoBitrateValue);
        TextView textWifiLatencyValue = (TextView) requireView(view, com.evdavio.R.id.textWifiLatencyValue);
        TextView textWifiLossValue = (TextView) requireView(view, com.evdavio.R.id.textWifiLossValue);
        // Because none of the egress buttons has a field, their checked state is observed through
        // this group, for example with addOnButtonCheckedListener or getCheckedButtonId. In
        // single-selection mode, getCheckedButtonId returns -1 when no button is checked.
        MaterialButtonToggleGroup toggleWellariaEgress = (MaterialButtonToggleGroup) requireView(view, com.evdavio.R.id.toggleWellariaEgress);
        LinearLayout transportOptionWellaRia = (LinearLayout) requireView(view, com.evdavio.R.id.transportOptionWellaRia);
        LinearLayout transportOptionRecordUpload = (LinearLayout) requireView(view, com.evdavio.R.id.transportOptionRecordUpload);
        LinearLayout transportOptionRtmp = (LinearLayout) requireView(view, com.evdavio.R.id.transportOptionRtmp);
        LinearLayout transportOptionSrt = (LinearLayout) requireView(view, com.evdavio.R.id.transportOptionSrt);
        LinearLayout transportOptionUdp = (LinearLayout) requireView(view, com.evdavio.R.id.transportOptionUdp);
        // The arguments must follow the constructor's parameter order exactly. The root cast to
        // ScrollView is evaluated only here, so if the layout's top element stops being a
        // ScrollView, every child lookup above has already succeeded and the call fails only at
        // this point with ClassCastException.
        return new ActivitySettingsBinding(
            (ScrollView) view,
            abrSettingsContainer,
            badgeMcrboxPro,
            badgeWellariaPro,
            badgeRecordUploadPro,
            btnBack,
            btnClearLog,
            btnImportDestinationClipboard,
            btnImportWellariaRtmpClipboard,
            btnImportWellariaSrtClipboard,
            btnImportRtmpClipboard,
            btnWellariaForgetDevice,
            btnWellariaScanQr,
            btnPairMcrbox,
            btnRestoreDefaults,
            btnSave,
            btnShareLog,
            btnSubscriptionAction,
            btnUnpairMcrbox,
            destinationSectionContainer,
            inputAudioBitrate,
            inputAudioCodec,
            inputBFrames,
            inputBitDepth,
            inputColorFormat,
            inputColorSpace,
            inputEncoderExtraOptions,
            inputEncoderPreset,
            inputFramerate,
            inputKeyframeInterval,
            inputMaxAttempts,
            inputWellariaApiKey,
            inputWellariaBondingMode,
            inputWellariaNdiHxName,
            inputWellariaRtmpApplication,
            inputWellariaRtmpPort,
            inputWellariaRtmpServer,
            inputWellariaServerHost,
            inputWellariaServerPort,
            inputWellariaSrtHost,
            inputWellariaSrtPassphrase,
            inputWellariaSrtPort,
            inputWellariaSrtStreamId,
            inputWellariaStreamKey,
            inputWellariaUdpUrl,
            inputPassphrase,
            inputReconnectDelay,
            inputResolution,
            inputRtmpApplication,
            inputRtmpPort,
            inputRtmpServer,
            inputRtmpStreamKey,
            inputSampleRate,
            inputSrtHost,
            inputSrtPort,
            inputStreamId,
            layoutEncoderExtraOptions,
            layoutMaxAttempts,
            layoutRtmpSettings,
            layoutSrtLatency,
            linkPrivacyPolicy,
            linkTermsOfService,
            mcrboxPairingContainer,
            mcrboxStatus,
            multiPhoneRoleContainer,
            wellariaApiKeyByolLayout,
            wellariaEgressConfigContainer,
            wellariaHighlight,
            wellariaManualServerContainer,
            wellariaNdiHxEgressContainer,
            wellariaRtmpEgressContainer,
            wellariaSectionHeader,
            wellariaSettingsContainer,
            wellariaSrtEgressContainer,
            wellariaUdpEgressContainer,
            radioWellaRia,
            radioRecordUpload,
            radioRecordUploadProvider,
            radioRecordUploadR2,
            radioRecordUploadS3,
            radioRtmp,
            radioSrt,
            radioUdp,
            reconnectOptionsContainer,
            recordUploadSettingsContainer,
            sectionAbr,
            sectionAudio,
            sectionBondingPreset,
            sectionDebugLogging,
            sectionEncoder,
            sectionMcrBox,
            sectionMultiPhoneBonding,
            sectionWellariaAdvanced,
            sectionWellariaRemoteControl,
            sectionWellariaServerConfig,
            sectionReconnect,
            sectionTsPackets,
            sectionVideoFull,
            sectionVideoPreset,
            sliderAbrMaxBitrate,
            sliderAbrMinBitrate,
            sliderCellLatency,
            sliderCellLoss,
            sliderWellariaArqWindow,
            sliderWellariaEgressLatency,
            sliderSrtLatency,
            sliderVideoBitrate,
            sliderWifiLatency,
            sliderWifiLoss,
            spinnerBondingPreset,
            spinnerGroupsPerBurst,
            spinnerMergeBuffer,
            spinnerMtu,
            spinnerMultiPhoneRole,
            spinnerWellariaRtmpPreset,
            spinnerWellariaServer,
            spinnerRtmpPreset,
            spinnerSocketsPerPath,
            spinnerTsPacketsPerIp,
            spinnerVideoCodec,
            spinnerVideoPreset,
            switchAbrEnabled,
            switchAdvancedVideoSettings,
            switchAutoReconnect,
            switchExponentialBackoff,
            switchExternalCamera,
            switchFileLogging,
            switchHardwareEncoder,
            switchInfiniteRetries,
            switchMcrboxEnabled,
            switchMultiPhoneEnabled,
            switchWellariaConfigureOnServer,
            switchWellariaRemoteControl,
            switchWellariaRunProbe,
            switchWellariaUseAbr,
            textAbrMaxBitrateValue,
            textAbrMinBitrateValue,
            textAdvancedEncoderCapabilities,
            textArqWindowValue,
            textAudioCodecDescription,
            textBondingModeDescription,
            textBondingPresetDescription,
            textCellLatencyValue,
            textCellLossValue,
            textGroupsPerBurstDescription,
            textLogFilePath,
            textMergeBufferDescription,
            textMtuDescription,
            textMultiPhoneRoleDescription,
            textWellariaDeviceId,
            textWellariaEgressLatencyValue,
            textWellariaRemoteControlStatus,
            textWellariaRtmpPresetHelp,
            textWellariaServerDescription,
            textRecordUploadAuth,
            textRecordUploadServer,
            textRtmpPresetHelp,
            textRtmpUrlPreview,
            textSocketsPerPathDescription,
            textSrtLatencyValue,
            textSubscriptionDetail,
            textSubscriptionTier,
            textTsPacketsDescription,
            textVersionInfo,
            textVideoBitrateValue,
            textWifiLatencyValue,
            textWifiLossValue,
            toggleWellariaEgress,
            transportOptionWellaRia,
            transportOptionRecordUpload,
            transportOptionRtmp,
            transportOptionSrt,
            transportOptionUdp
        );
    }

    /** Looks up a required child view; a missing one fails with its resource name. */
    private static View requireView(View root, int id) {
        // ViewLookup.findChildView is the only lookup used. A null result counts as missing, and
        // any non-null view is accepted whatever its class, which leaves the type checks to the
        // casts in inflate.
        View found = ViewLookup.findChildView(root, id);
        if (found == null) {
            // The name is resolved only on the failure path, so successful lookups pay nothing for
            // it. getResourceName returns the full "package:type/entry" form, for example
            // "com.evdavio:id/btnSave". For an id the resources do not contain, it throws
            // Resources.NotFoundException instead of returning.
            String resourceName = root.getResources().getResourceName(id);
            // A missing view surfaces as a NullPointerException. For btnSave the message would
            // read "Missing required view with ID: com.evdavio:id/btnSave". Code that wants to
            // react to a layout without a required id has to catch this type. A view that exists
            // but has the wrong class surfaces separately, as ClassCastException from the cast in
            // inflate.
            throw new NullPointerException("Missing required view with ID: ".concat(resourceName));
        }
        // Never null on this path, which is what lets inflate use every result without checking it
        // again and gives each field set by inflate a non-null value.
        return found;
    }
}
