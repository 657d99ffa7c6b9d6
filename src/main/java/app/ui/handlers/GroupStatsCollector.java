/*
 * Pushes a new list of groups, together with the manager's current group stats, into the streaming
 * activity's fleet panel. create stores each incoming value in groups on a fresh instance. invoke
 * then runs invokeSuspend on that copy and returns j_2.a.
 */
package app.ui.handlers;

import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.ui.StreamingActivity;

import java.util.List;

import l6.j_2;
import o6.e_2;
import app.ml.ke;
import q6.g_2;
import kotlin.jvm.functions.Function2;

public final class GroupStatsCollector extends g_2 implements Function2<Object, Object, Object> {
    public Object groups;
    public final StreamingActivity activity;
    public final WellaRiaManager manager;

    @Override
    public final Object invoke(Object obj, Object continuation) {
        GroupStatsCollector groupStatsCollector = (GroupStatsCollector) create(obj, (e_2) continuation);
        j_2 unit = j_2.a;
        groupStatsCollector.invokeSuspend(unit);
        return unit;
    }

    public GroupStatsCollector(WellaRiaManager wellaRiaManager, StreamingActivity streamingActivity, e_2 continuation) {
        super(2, continuation);
        this.activity = streamingActivity;
        this.manager = wellaRiaManager;
    }

    @Override
    public final e_2 create(Object obj, e_2 continuation) {
        GroupStatsCollector groupStatsCollector = new GroupStatsCollector(this.manager, this.activity, continuation);
        groupStatsCollector.groups = obj;
        return groupStatsCollector;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        ke.n(obj);
        // The stats are read through getValue() at this moment rather than arriving with the list,
        // so the panel pairs the new list with whatever the manager holds now. groups must be a
        // List or the cast fails.
        StreamingActivity.updateFleetPanel(this.activity, (List) this.groups, this.manager.getGroupStats().getValue());
        return j_2.a;
    }
}
