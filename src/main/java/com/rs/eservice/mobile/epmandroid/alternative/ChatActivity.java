/*
 * Runs a simple chat screen over a WebSocket. onCreate opens the socket with a listener, wires the
 * send button and binds the message list; once the connection opens, the listener sends a JOIN
 * message for this sender and channel. Sent and received messages are serialized as JSON
 * ChatMessage objects and appended to one in-memory list. setupRecyclerView rebinds that list with
 * a fresh adapter and scrolls to the newest entry. Received messages are passed to the UI thread
 * before the list changes, and onDestroy closes the socket.
 */
package com.rs.eservice.mobile.epmandroid.alternative;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.rs.eservice.mobile.epmandroid.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

public class ChatActivity extends AppCompatActivity {

    private static String TAG = "ChatActivity";

    private EditText chatInput;
    private Button chatSend;
    private OkHttpClient client;
    private WebSocket socket;
    /**
     * Channel tag stamped on every outgoing message, both JOIN and CHAT.
     */
    private String channel = "XYZ";
    /**
     * Identity of this user; it is also handed to the adapter, which uses it to decide which side
     * a message is drawn on.
     */
    private String sender;
    /**
     * Only ever grows, and each adapter instance shares it by reference.
     */
    private List<ChatMessage> chatMessageList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.z_activity_chat);
        // Falls back to a fixed name when the starting intent carries no sender extra.
        sender = getIntent().getStringExtra("sender") != null ? getIntent().getStringExtra("sender") : "abc";
        chatMessageList = new ArrayList<>();
        client = new OkHttpClient();
        Request request = new Request.Builder().url("ws://localhost:8080/chat").build();
        MyWebSocketListener listener = new MyWebSocketListener();
        // newWebSocket returns at once and connects in the background; the listener's onOpen runs
        // once the handshake completes.
        socket = client.newWebSocket(request, listener);
        chatInput = (EditText) findViewById(R.id.chatInput);
        chatSend = (Button) findViewById(R.id.chatSend);
        chatSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChatMessage message = new ChatMessage();
                message.setSender(sender);
                message.setChannel(channel);
                message.setType(ChatMessage.MessageType.CHAT);
                message.setContent(chatInput.getText().toString());
                message.setId("");

                ObjectMapper mapper = new ObjectMapper();
                try {
                    // The local copy is added only when serialization succeeds and the socket takes
                    // the message. Otherwise the typed text stays in the input.
                    if (socket.send(mapper.writeValueAsString(message))) {
                        chatMessageList.add(message);
                        chatInput.setText("");

                        setupRecyclerView();
                    }
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }
        });

        setupRecyclerView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the connection, so the socket and its listener don't outlive the screen.
        socket.close(1000, null);
    }

    /**
     * Handles socket events on OkHttp's threads and reads sender and channel from the enclosing
     * activity.
     */
    private final class MyWebSocketListener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            Log.d(TAG, "Websocket Client connected to server");
            ChatMessage message = new ChatMessage();
            message.setSender(sender);
            message.setChannel(channel);
            // A JOIN carries no content; it announces this sender on the channel as soon as the
            // connection opens.
            message.setType(ChatMessage.MessageType.JOIN);

            ObjectMapper mapper = new ObjectMapper();
            try {
                // The boolean result of send is ignored here, unlike on the send button's path.
                webSocket.send(mapper.writeValueAsString(message));
            } catch (JsonProcessingException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            Log.d(TAG, "Message: " + text + " received from socket");
            ObjectMapper mapper = new ObjectMapper();
            try {
                // Each incoming frame must be a complete ChatMessage JSON; a frame that fails to
                // parse is logged and dropped.
                ChatMessage message = mapper.readValue(text, ChatMessage.class);

                // Views and the list that the adapter reads may only be touched on the main
                // thread, so the append and the rebind are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        chatMessageList.add(message);
                        setupRecyclerView();
                    }
                });

            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            Log.d(TAG, "Websocket Client closing");
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            Log.d(TAG, "Websocket Client closed");
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            // Failure is only logged: no reconnect is attempted and the screen stays as it is.
            Log.d(TAG, "Websocket connection failed " + t.getMessage());
        }
    }

    /**
     * Called after each append. It builds a new adapter and layout manager every time instead of
     * notifying the existing adapter, so the whole list is rebound.
     */
    private void setupRecyclerView() {
        RecyclerView rv = (RecyclerView) findViewById(R.id.chatList);
        rv.setAdapter(new ChatViewRecyclerAdapter(chatMessageList,sender));
        rv.setLayoutManager(new LinearLayoutManager(this));

        // Scrolls to the last index, so 5 messages give position 4; the scroll is skipped on an
        // empty list, where size - 1 would be -1.
        if (chatMessageList.size() > 0) {
            rv.scrollToPosition(chatMessageList.size() - 1);
        }
    }
}
