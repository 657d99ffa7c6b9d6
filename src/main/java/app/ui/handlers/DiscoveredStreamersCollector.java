/*
 * A suspendable step that runs for each new list of discovered streamers. It logs the count and
 * one debug line per streamer, then shows the list in StreamingActivity. invoke calls create to
 * get a fresh instance holding the incoming list in L$0, then runs invokeSuspend on it straight
 * away. Every emission therefore gets its own instance that shares the same manager and activity.
 */
package app.ui.handlers;

import kotlin.collections.CollectionsKt;

import com.wellaria.sdk.StreamerInfo;
import com.evdavio.wellaria.WellaRiaManager;
import com.evdavio.ui.StreamingActivity;

import java.util.Iterator;
import java.util.List;

import kotlin.jvm.functions.Function2;
import app.coroutines.ContinuationImpl2;
import app.coroutines.SuspendContinuation;
import app.kotlin.UnitValue;
import app.logging.FileLogger;
import app.ml.RuntimeChecks;

public final class DiscoveredStreamersCollector extends ContinuationImpl2 implements Function2<Object, Object, Object> {
    /**
     * The list passed to create. invokeSuspend casts it back to List, so a null or non-list value
     * fails there.
     */
    public Object L$0;
    public final WellaRiaManager $wellaRiaManager;
    public final StreamingActivity this$0;

    public DiscoveredStreamersCollector(WellaRiaManager wellaRiaManager, StreamingActivity activity, SuspendContinuation continuation) {
        super(2, continuation);
        this.$wellaRiaManager = wellaRiaManager;
        this.this$0 = activity;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // Rethrows if the resume value carries a failure, before the list is touched.
        RuntimeChecks.throwOnFailure(obj);
        List list = (List) this.L$0;
        StringBuilder sb = new StringBuilder("Booster: discoveredStreamers updated, count=");
        sb.append(list.size());
        FileLogger.info("StreamingActivity", sb.toString());
        Iterator it = list.iterator();
        // i is the zero-based index shown in the log, and i2 is the next one. A negative i means
        // the int counter has wrapped past Integer.MAX_VALUE, which throwIndexOverflow reports.
        int i = 0;
        while (it.hasNext()) {
            int i2 = i + 1;
            if (i < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            StreamerInfo streamerInfo = (StreamerInfo) it.next();
            StringBuilder sb2 = new StringBuilder("  Booster: streamer[");
            sb2.append(i);
            sb2.append("] name=");
            sb2.append(streamerInfo.getName());
            sb2.append(", host=");
            sb2.append(streamerInfo.getHost());
            sb2.append(", controlPort=");
            sb2.append(streamerInfo.getControlPort());
            // For example, the second entry logs "  Booster: streamer[1] name=…, host=…,
            // controlPort=…" at debug level.
            FileLogger.debug("StreamingActivity", sb2.toString());
            i = i2;
        }
        // The discovered streamers are only offered while none is connected.
        if (this.$wellaRiaManager.getConnectedStreamer().getValue() == null) {
            StreamingActivity.showDiscoveredStreamers(this.this$0, list);
        }
        return UnitValue.INSTANCE;
    }

    @Override
    public final Object invoke(Object discoveredList, Object continuation) {
        // Runs the new instance with UnitValue as the resume value, so throwOnFailure lets it
        // through.
        return ((DiscoveredStreamersCollector) create((List) discoveredList, (SuspendContinuation) continuation)).invokeSuspend(UnitValue.INSTANCE);
    }

    @Override
    public final SuspendContinuation create(Object obj, SuspendContinuation continuation) {
        DiscoveredStreamersCollector discoveredStreamersCollector = new DiscoveredStreamersCollector(this.$wellaRiaManager, this.this$0, continuation);
        // The list is stored only on the new instance, so this instance's own L$0 is left
        // unchanged.
        discoveredStreamersCollector.L$0 = obj;
        return discoveredStreamersCollector;
    }
}
