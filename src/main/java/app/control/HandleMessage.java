/*
 * Handles one incoming control-channel text message as a coroutine body: the raw text is parsed,
 * then dispatched by message kind. Pings get an immediate pong over the client's socket, while
 * responses and events are only logged. Requests are routed by method name to a reply sent through
 * the client's sendResponse or sendError. Request handling reads and writes state shared on the
 * client: the stream-configured flag, the start, stop and config callbacks, and the device
 * capabilities. It also reads the streaming service's current state. A stream.configure must come
 * before stream.start for the start callback to fire.
 */
package app.control;

import kotlin.jvm.functions.Function2;

import android.util.Log;

import app.protocol.Message;
import app.util.MessageParser;

import com.evdavio.streaming.StreamState;
import com.evdavio.streaming.StreamingService;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.WebSocket;

import app.mlkit.internal.h1_2;

/**
 * Each instance captures one client and one message. create clones it with a continuation, then
 * invokeSuspend does all the work with no suspension point.
 */
public final class HandleMessage extends q6.g_2 implements Function2<Object, Object, Object> {
    /**
     * Client whose socket, callbacks, flags and capabilities are read and updated while the
     * message is handled.
     */
    public final MCRBoxClient client;
    /**
     * Raw message text exactly as received; it is parsed afresh on each run.
     */
    public final String message;

    public HandleMessage(MCRBoxClient client, String message, o6.e_2 continuation) {
        // The 2 matches the two-argument invoke this class implements.
        super(2, continuation);
        this.client = client;
        this.message = message;
    }

    @Override
    public final o6.e_2 create(Object obj, o6.e_2 continuation) {
        // The first argument is ignored; copies carry the same client and message, so re-creating
        // the body never changes its input.
        return new HandleMessage(this.client, this.message, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        // Builds a copy bound to the given continuation and runs its body straight away, passing
        // l6.j_2.a as the input.
        return ((HandleMessage) create((f7.b0_2) obj, (o6.e_2) obj2)).invokeSuspend(l6.j_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        // A null result means the text could not be parsed; it is logged and dropped, and no reply
        // is sent.
        Message messageParse = MessageParser.parse(this.message);
        if (messageParse == null) {
            Log.w("MCRBoxControlClient", "Failed to parse message: ".concat(this.message));
        } else if (messageParse instanceof PingMessage) {
            // The pong carries this device's own clock in milliseconds, not any timestamp taken
            // from the ping.
            long jCurrentTimeMillis = System.currentTimeMillis();
            r7.c_2 jsonObject = new r7.c_2();
            jsonObject.t("type", "pong");
            jsonObject.t("timestamp", jCurrentTimeMillis);
            String pong = jsonObject.toString();
            WebSocket webSocket = this.client.socket;
            // With no open socket the pong is skipped rather than queued.
            if (webSocket != null) {
                webSocket.send(pong);
            }
        } else if (messageParse instanceof PongMessage) {
            // Pongs need no reply
        } else if (messageParse instanceof RequestMessage) {
            RequestMessage requestMessage = (RequestMessage) messageParse;
            Log.d("MCRBoxControlClient", "Handling request: " + requestMessage.getMethod());
            String method = requestMessage.getMethod();
            Map params = requestMessage.getParams();
            String id = requestMessage.getId();
            // Handled methods leave this block; anything unmatched falls through to the unknown-method error
            request:
            {
                // Dispatch compares hashCode first, then equals. A different method that happens
                // to share a hash fails the equals check, takes the plain break and reaches the
                // unknown-method error.
                switch (method.hashCode()) {
                    case -1545661826: {
                        if (!method.equals("encoder.get_settings")) {
                            break;
                        }
                        l6.c_2[] pairs = new l6.c_2[2];
                        Integer bitrate = (int) (0.0 / 1000);
                        pairs[0] = new l6.c_2("bitrate", bitrate);
                        // The reply has two keys, bitrate and hardware_encoder, and the latter is
                        // always false.
                        pairs[1] = new l6.c_2("hardware_encoder", Boolean.FALSE);
                        this.client.sendResponse(id, m6.t_2.t(pairs));
                        break request;
                    }
                    case -1321912920: {
                        if (!method.equals("camera.get_capabilities")) {
                            break;
                        }
                        // All sixteen capability fields are copied under snake_case keys, so the
                        // response mirrors the client's capabilities at this moment.
                        DeviceCapabilities capabilities = this.client.deviceCapabilities;
                        l6.c_2[] pairs = new l6.c_2[16];
                        pairs[0] = new l6.c_2("zoom_min", capabilities.zoomMin);
                        pairs[1] = new l6.c_2("zoom_max", capabilities.zoomMax);
                        pairs[2] = new l6.c_2("exposure_min", capabilities.exposureMin);
                        pairs[3] = new l6.c_2("exposure_max", capabilities.exposureMax);
                        pairs[4] = new l6.c_2("iso_min", capabilities.isoMin);
                        pairs[5] = new l6.c_2("iso_max", capabilities.isoMax);
                        pairs[6] = new l6.c_2("has_torch", capabilities.hasTorch);
                        pairs[7] = new l6.c_2("has_manual_focus", capabilities.hasManualFocus);
                        pairs[8] = new l6.c_2("white_balance_modes", capabilities.whiteBalanceModes);
                        pairs[9] = new l6.c_2("available_lenses", capabilities.availableLenses);
                        pairs[10] = new l6.c_2("supports_virtual_ptz", capabilities.supportsVirtualPTZ);
                        pairs[11] = new l6.c_2("virtual_ptz_enabled", capabilities.virtualPTZEnabled);
                        pairs[12] = new l6.c_2("virtual_pan", capabilities.virtualPan);
                        pairs[13] = new l6.c_2("virtual_tilt", capabilities.virtualTilt);
                        pairs[14] = new l6.c_2("virtual_ptz_headroom_h", capabilities.virtualPTZHeadroomH);
                        pairs[15] = new l6.c_2("virtual_ptz_headroom_v", capabilities.virtualPTZHeadroomV);
                        this.client.sendResponse(id, m6.t_2.t(pairs));
                        break request;
                    }
                    case -1306868625: {
                        if (!method.equals("camera.enable_virtual_ptz")) {
                            break;
                        }
                        // This is the pattern the camera setters follow. The parameter must be
                        // present with the expected type, or the reply is 1003. A valid value is
                        // answered with 1007 Camera not available, and no state is changed.
                        Object obj2 = params.get("enabled");
                        Boolean bool = obj2 instanceof Boolean ? (Boolean) obj2 : null;
                        if (bool != null) {
                            bool.booleanValue();
                            this.client.sendError(id, 1007, "Camera not available");
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing 'enabled' parameter");
                        break request;
                    }
                    case -1281709792: {
                        if (!method.equals("camera.set_white_balance")) {
                            break;
                        }
                        // A missing or non-string mode gives 1003; any string mode gets 1004.
                        Object obj3 = params.get("mode");
                        String str = obj3 instanceof String ? (String) obj3 : null;
                        if (str == null) {
                            this.client.sendError(id, 1003, "Missing white balance mode");
                            break request;
                        }
                        this.client.sendError(id, 1004, "White balance control not supported on this device");
                        break request;
                    }
                    case -1084774920: {
                        if (!method.equals("stream.configure")) {
                            break;
                        }
                        // Host must be a string and port a number. stream_id is optional and
                        // becomes null when it is absent or not a string.
                        Object obj4 = params.get("host");
                        String str2 = obj4 instanceof String ? (String) obj4 : null;
                        if (str2 == null) {
                            this.client.sendError(id, 1003, "Missing host");
                            break request;
                        }
                        Object obj5 = params.get("port");
                        Number number = obj5 instanceof Number ? (Number) obj5 : null;
                        if (number != null) {
                            // intValue truncates, so a port sent as 8080.9 becomes 8080.
                            int iIntValue = number.intValue();
                            Object obj6 = params.get("stream_id");
                            String str3 = obj6 instanceof String ? (String) obj6 : null;
                            Log.i("MCRBoxControlClient", "MCRBox configured stream: " + str2 + ':' + iIntValue + ", streamId=" + str3);
                            // The callback, if set, gets host, port and stream id before the flag
                            // is raised. If the callback throws, the flag stays false and no
                            // response is sent.
                            kotlin.jvm.functions.Function3 onStreamConfigChange = this.client.onStreamConfigChange;
                            if (onStreamConfigChange != null) {
                                onStreamConfigChange.invoke(str2, iIntValue, str3);
                            }
                            // Arms the next stream.start, which clears the flag again.
                            this.client.streamConfigured = true;
                            this.client.sendResponse(id, h1_2.l(new l6.c_2("success", Boolean.TRUE)));
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing port");
                        break request;
                    }
                    case -1038256583: {
                        if (!method.equals("camera.set_zoom")) {
                            break;
                        }
                        Object obj7 = params.get("level");
                        Number number2 = obj7 instanceof Number ? (Number) obj7 : null;
                        if (number2 != null) {
                            number2.floatValue();
                            this.client.sendError(id, 1007, "Camera not available");
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing zoom level");
                        break request;
                    }
                    case -881661469: {
                        if (!method.equals("camera.set_autofocus")) {
                            break;
                        }
                        Object obj8 = params.get("enabled");
                        Boolean bool2 = obj8 instanceof Boolean ? (Boolean) obj8 : null;
                        if (bool2 != null) {
                            bool2.booleanValue();
                            this.client.sendError(id, 1007, "Camera not available");
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing enabled parameter");
                        break request;
                    }
                    case -874628386:
                        if (!method.equals("encoder.set_framerate")) {
                            break;
                        }
                        // Framerate changes are refused outright, without reading params.
                        this.client.sendError(id, 1005, "Framerate change requires stream restart");
                        break request;
                    case -391057952: {
                        if (!method.equals("camera.switch_lens")) {
                            break;
                        }
                        Object obj9 = params.get("lens");
                        String str4 = obj9 instanceof String ? (String) obj9 : null;
                        if (str4 == null) {
                            this.client.sendError(id, 1003, "Missing lens parameter");
                            break request;
                        }
                        this.client.sendError(id, 1007, "Camera not available");
                        break request;
                    }
                    case 86423072: {
                        if (!method.equals("stream.status")) {
                            break;
                        }
                        // Service states collapse into four names. IDLE, STOPPING and STOPPED all
                        // report idle, and STARTING and RECONNECTING both report connecting.
                        StreamState streamState = StreamingService.getCurrentState();
                        String stateName = "idle";
                        switch (streamState) {
                            case IDLE:
                            case STOPPING:
                            case STOPPED:
                                break;
                            case STARTING:
                            case RECONNECTING:
                                stateName = "connecting";
                                break;
                            case STREAMING:
                                stateName = "streaming";
                                break;
                            case ERROR:
                                stateName = "error";
                                break;
                            default:
                                // Reached only for a StreamState constant not listed above.
                                throw new kotlin.NoWhenBranchMatchedException();
                        }
                        l6.c_2[] pairs = {new l6.c_2("state", stateName)};
                        // Single-entry map holding only the state name.
                        LinkedHashMap map = new LinkedHashMap<>(h1_2.k(1));
                        m6.t_2.u(map, pairs);
                        this.client.sendResponse(id, map);
                        break request;
                    }
                    case 351427139: {
                        if (!method.equals("camera.set_focus_point")) {
                            break;
                        }
                        // x is checked before y, so a request missing both reports only the
                        // missing x.
                        Object obj10 = params.get("x");
                        Number number3 = obj10 instanceof Number ? (Number) obj10 : null;
                        if (number3 != null) {
                            number3.floatValue();
                            Object obj11 = params.get("y");
                            Number number4 = obj11 instanceof Number ? (Number) obj11 : null;
                            if (number4 != null) {
                                number4.floatValue();
                                this.client.sendError(id, 1007, "Camera not available");
                                break request;
                            }
                            this.client.sendError(id, 1003, "Missing y coordinate");
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing x coordinate");
                        break request;
                    }
                    case 647597946:
                        if (!method.equals("camera.toggle_torch")) {
                            break;
                        }
                        this.client.sendError(id, 1007, "Camera not available");
                        break request;
                    case 1178348653: {
                        if (!method.equals("camera.set_exposure")) {
                            break;
                        }
                        Object obj12 = params.get("value");
                        Number number5 = obj12 instanceof Number ? (Number) obj12 : null;
                        if (number5 != null) {
                            number5.floatValue();
                            this.client.sendError(id, 1007, "Camera not available");
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing exposure value");
                        break request;
                    }
                    case 1308444233:
                        if (!method.equals("camera.reset_virtual_ptz")) {
                            break;
                        }
                        this.client.sendError(id, 1007, "Camera not available");
                        break request;
                    case 1541624705:
                        if (!method.equals("camera.get_virtual_ptz_status")) {
                            break;
                        }
                        this.client.sendError(id, 1007, "Camera not available");
                        break request;
                    case 1582211504: {
                        if (!method.equals("stream.stop")) {
                            break;
                        }
                        // Only the STREAMING state can be stopped; STARTING, RECONNECTING or any
                        // other state returns 1006.
                        if (StreamingService.getCurrentState() != StreamState.STREAMING) {
                            this.client.sendError(id, 1006, "Not streaming");
                            break request;
                        }
                        kotlin.jvm.functions.Function0 onStopStreamRequested = this.client.onStopStreamRequested;
                        if (onStopStreamRequested != null) {
                            onStopStreamRequested.invoke();
                        }
                        // Success is sent even when no stop callback is set, so the reply confirms
                        // acceptance, not that streaming ended.
                        this.client.sendResponse(id, h1_2.l(new l6.c_2("success", Boolean.TRUE)));
                        break request;
                    }
                    case 1587335235: {
                        if (!method.equals("camera.set_virtual_pan")) {
                            break;
                        }
                        Object obj13 = params.get("pan");
                        Number number6 = obj13 instanceof Number ? (Number) obj13 : null;
                        if (number6 != null) {
                            number6.doubleValue();
                            this.client.sendError(id, 1007, "Camera not available");
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing 'pan' parameter (0.0-1.0)");
                        break request;
                    }
                    case 1587335836: {
                        if (!method.equals("camera.set_virtual_ptz")) {
                            break;
                        }
                        // Unlike the single-axis setters, pan and tilt are both optional here, so
                        // every matching request gets 1007.
                        Object obj14 = params.get("pan");
                        Number number7 = obj14 instanceof Number ? (Number) obj14 : null;
                        if (number7 != null) {
                            number7.doubleValue();
                        }
                        Object obj15 = params.get("tilt");
                        Number number8 = obj15 instanceof Number ? (Number) obj15 : null;
                        if (number8 != null) {
                            number8.doubleValue();
                        }
                        this.client.sendError(id, 1007, "Camera not available");
                        break request;
                    }
                    case 1604786107:
                        if (!method.equals("encoder.set_resolution")) {
                            break;
                        }
                        this.client.sendError(id, 1005, "Resolution change requires stream restart");
                        break request;
                    case 1652674238: {
                        if (!method.equals("encoder.set_bitrate")) {
                            break;
                        }
                        Object obj16 = params.get("bitrate");
                        Number number9 = obj16 instanceof Number ? (Number) obj16 : null;
                        if (number9 != null) {
                            // The result echoes the requested bitrate truncated to an int; for
                            // example, 2500000.5 becomes 2500000.
                            l6.c_2[] pairs = new l6.c_2[2];
                            Integer iIntValue2 = number9.intValue();
                            pairs[0] = new l6.c_2("success", Boolean.TRUE);
                            pairs[1] = new l6.c_2("bitrate", iIntValue2);
                            this.client.sendResponse(id, m6.t_2.t(pairs));
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing bitrate");
                        break request;
                    }
                    case 1803903092: {
                        if (!method.equals("stream.start")) {
                            break;
                        }
                        // Only the STREAMING state is refused; any other state, including
                        // STARTING, proceeds.
                        if (StreamingService.getCurrentState() == StreamState.STREAMING) {
                            this.client.sendError(id, 1005, "Already streaming");
                            break request;
                        }
                        Log.i("MCRBoxControlClient", "MCRBox requested stream start");
                        // The start callback fires only if stream.configure ran since the last
                        // start. The flag is cleared first, so each configure allows one start,
                        // and a second stream.start without reconfiguring triggers nothing.
                        if (this.client.streamConfigured) {
                            this.client.streamConfigured = false;
                            kotlin.jvm.functions.Function0 onStartStreamRequested = this.client.onStartStreamRequested;
                            if (onStartStreamRequested != null) {
                                onStartStreamRequested.invoke();
                            }
                        }
                        // Success is sent whether or not the start callback ran.
                        this.client.sendResponse(id, h1_2.l(new l6.c_2("success", Boolean.TRUE)));
                        break request;
                    }
                    case 1962878935: {
                        if (!method.equals("camera.set_virtual_tilt")) {
                            break;
                        }
                        Object obj17 = params.get("tilt");
                        Number number10 = obj17 instanceof Number ? (Number) obj17 : null;
                        if (number10 != null) {
                            number10.doubleValue();
                            this.client.sendError(id, 1007, "Camera not available");
                            break request;
                        }
                        this.client.sendError(id, 1003, "Missing 'tilt' parameter (0.0-1.0)");
                        break request;
                    }
                    default:
                        break;
                }
                // Unknown and hash-colliding methods get code 1002 naming the method. The reply is
                // built by MessageParser.errorResponse and sent as a full message rather than
                // through sendError.
                this.client.sendMessage(MessageParser.errorResponse(id, 1002, "Unknown method: ".concat(method)));
            }
        } else if (messageParse instanceof ResponseMessage) {
            // Responses and events are only logged; nothing here matches them to pending requests.
            Log.d("MCRBoxControlClient", "Received response for " + ((ResponseMessage) messageParse).id);
        } else if (messageParse instanceof EventMessage) {
            Log.d("MCRBoxControlClient", "Received event: " + ((EventMessage) messageParse).event);
        }
        return l6.j_2.a;
    }
}
