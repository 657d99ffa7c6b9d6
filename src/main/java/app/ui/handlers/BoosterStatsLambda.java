/*
 * Coroutine block that redraws the fleet panel whenever new group stats arrive. create stores the
 * incoming GroupStats in stats on a fresh instance, and invoke runs that instance right away.
 * invokeSuspend pairs the stats with the manager's current booster list and hands both to
 * StreamingActivity.updateFleetPanel.
 */
package app.ui.handlers;

import kotlin.jvm.functions.Function2;

import com.wellaria.sdk.GroupStats;
import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.ui.StreamingActivity;

import java.util.List;

import app.ml.ke;

/* Refreshes the booster panel from the latest group stats. */
public final class BoosterStatsLambda extends q6.g_2 implements Function2<Object, Object, Object> {
    /**
     * Set only by create; an instance built by the constructor alone holds null here until create
     * copies the argument in.
     */
    public Object stats;
    public final StreamingActivity activity;
    public final WellaRiaManager manager;

    public BoosterStatsLambda(WellaRiaManager wellaRiaManager, StreamingActivity streamingActivity, o6.e_2 continuation) {
        super(2, continuation);
        this.activity = streamingActivity;
        this.manager = wellaRiaManager;
    }

    @Override
    public final o6.e_2 create(Object obj, o6.e_2 continuation) {
        StreamingActivity streamingActivity = this.activity;
        BoosterStatsLambda boosterStatsLambda = new BoosterStatsLambda(this.manager, streamingActivity, continuation);
        boosterStatsLambda.stats = obj;
        return boosterStatsLambda;
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        BoosterStatsLambda boosterStatsLambda = (BoosterStatsLambda) create((GroupStats) obj, (o6.e_2) obj2);
        l6.j_2 unit = l6.j_2.a;
        boosterStatsLambda.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        GroupStats groupStats = (GroupStats) this.stats;
        WellaRiaManager wellaRiaManager = this.manager;
        StreamingActivity streamingActivity = this.activity;
        // The booster list is read when the block runs, not when the stats were produced, so the
        // two may reflect slightly different moments.
        List list = (List) wellaRiaManager.getBoosters().getValue();
        StreamingActivity.updateFleetPanel(streamingActivity, list, groupStats);
        return l6.j_2.a;
    }
}
