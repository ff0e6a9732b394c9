// Stand-in for Fabric API's client networking: payloads pass as objects within this process.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class ClientPlayNetworking {
    public static final List<Object> SENT = new ArrayList<>();
    private static final Map<Class<?>, Consumer<Object>> RECEIVERS = new HashMap<>();

    public static <T> void registerGlobalReceiver(Class<T> type, Consumer<T> receiver) {
        RECEIVERS.put(type, payload -> receiver.accept(type.cast(payload)));
    }

    public static void send(Object payload) {
        // Only records the payload; Fabric API's send delivers it to the server.
        SENT.add(payload);
    }

    /** The server's side. */
    public static void receive(Object payload) {
        Consumer<Object> receiver = RECEIVERS.get(payload.getClass());
        if (receiver != null) {
            receiver.accept(payload);
        }
    }
}
