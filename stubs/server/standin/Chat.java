// Stand-in for the app's backend (see stubs/server/README.md): the chat WebSocket at /chat. Each
// JOIN or CHAT message (ChatMessage JSON: sender, channel, type, content, id) is relayed to the
// other clients that have joined or written on the same channel.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

final class Chat {
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private final AtomicLong ids = new AtomicLong(1);

    /** One connected socket and the channel and sender it announced. */
    final class Client extends WebSocketListener {
        volatile WebSocket socket;
        volatile String channel;
        volatile String sender;

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            clients.add(this);
            log("chat client connected (" + clients.size() + " open)");
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            relay(this, text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            clients.remove(this);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            clients.remove(this);
        }
    }

    Client newClient() {
        return new Client();
    }

    private void relay(Client from, String text) {
        JsonNode in;
        try {
            in = Web.JSON.readTree(text);
        } catch (Exception e) {
            log("chat: dropped a message that is not JSON");
            return;
        }
        if (in == null || !in.isObject()) {
            return;
        }
        String type = in.path("type").asText("CHAT");
        if (!type.equals("JOIN") && !type.equals("CHAT")) {
            return;
        }
        String channel = in.path("channel").isTextual() ? in.path("channel").asText() : from.channel;
        if (channel == null) {
            return;
        }
        from.channel = channel;
        if (in.path("sender").isTextual()) {
            from.sender = in.path("sender").asText();
        }
        // Only the five ChatMessage fields, so the app's Jackson bean reads it without surprises.
        ObjectNode out = Web.F.objectNode();
        out.put("sender", in.path("sender").isTextual() ? in.path("sender").asText() : from.sender);
        out.put("channel", channel);
        out.put("type", type);
        if (in.path("content").isTextual()) {
            out.put("content", in.path("content").asText());
        } else {
            out.putNull("content");
        }
        String id = in.path("id").asText("");
        out.put("id", id.isEmpty() ? "m" + ids.getAndIncrement() : id);
        String json = out.toString();
        List<Client> targets = new ArrayList<>();
        for (Client c : clients) {
            if (c != from && channel.equals(c.channel)) {
                targets.add(c);
            }
        }
        for (Client c : targets) {
            c.socket.send(json);
        }
        log("chat " + type + " on " + channel + " from " + out.path("sender").asText() + " relayed to " + targets.size());
    }

    void closeAll() {
        for (Client c : clients) {
            try {
                c.socket.close(1001, "server shutting down");
            } catch (RuntimeException ignored) {
                // already gone
            }
        }
        clients.clear();
    }

    private static void log(String s) {
        System.out.println("[stand-in] " + s);
    }
}
