// Stand-in for the Easemob chat SDK's EMChatManager: an in-process chat service. It logs the current user
// in and out, keeps text messages per conversation in memory and hands every message sent to the
// registered EMEventListeners (until they are unregistered) as an EventNewMessage. It also stands in for the chat service's message
// callback to the app's server: each text sent is posted (from, to, content, time) to chatCallback at the
// address that the system property easyfarmer.server names (nothing when it is unset).
package com.easemob.chat;

import android.util.Log;

import com.easemob.EMCallBack;
import com.easemob.EMEventListener;
import com.easemob.EMNotifierEvent;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class EMChatManager {

    private static final EMChatManager instance = new EMChatManager();

    private final List<EMEventListener> listeners = new CopyOnWriteArrayList<EMEventListener>();
    /** Messages per conversation; the key is the two usernames, see conversationKey. */
    private final Map<String, List<EMMessage>> conversations = new HashMap<String, List<EMMessage>>();
    private volatile String currentUser;

    public static EMChatManager getInstance() {
        return instance;
    }

    /** Logs username in (the callback is called before this returns); both arguments must be non-empty. */
    public void login(String username, String password, EMCallBack callback) {
        if (username == null || username.length() == 0 || password == null || password.length() == 0) {
            callback.onError(-1, "username or password is empty");
            return;
        }
        // Any non-empty password logs in here; the Easemob server checks the password and fails a
        // login with a wrong one.
        currentUser = username;
        callback.onSuccess();
    }

    public void logout() {
        currentUser = null;
    }

    /** The logged-in username, or null. */
    public String getCurrentUser() {
        return currentUser;
    }

    public void registerEventListener(EMEventListener listener) {
        listeners.add(listener);
    }

    public void unregisterEventListener(EMEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Sends text from the current user to toUsername: the message is kept in their conversation and
     * handed to every registered listener as an EventNewMessage. Returns null (nothing sent) when no user
     * is logged in or toUsername is empty.
     */
    public EMMessage sendTextMessage(String toUsername, String text) {
        String from = currentUser;
        if (from == null || toUsername == null || toUsername.length() == 0) {
            return null;
        }
        EMMessage message = new EMMessage(from, toUsername, text);
        synchronized (conversations) {
            String key = conversationKey(from, toUsername);
            List<EMMessage> messages = conversations.get(key);
            if (messages == null) {
                messages = new ArrayList<EMMessage>();
                conversations.put(key, messages);
            }
            messages.add(message);
        }
        callBackServer(message);
        EMNotifierEvent event = new EMNotifierEvent(EMNotifierEvent.Event.EventNewMessage, message);
        // Listeners run here, on the sending thread, and also hear the sender's own message; the
        // Easemob SDK raises EventNewMessage only for messages received.
        for (EMEventListener listener : listeners) {
            listener.onEvent(event);
        }
        return message;
    }

    /** The messages between the current user and username, oldest first (empty when nobody is logged in). */
    public List<EMMessage> getConversationMessages(String username) {
        String user = currentUser;
        if (user == null || username == null) {
            return new ArrayList<EMMessage>();
        }
        synchronized (conversations) {
            List<EMMessage> messages = conversations.get(conversationKey(user, username));
            return messages == null ? new ArrayList<EMMessage>() : new ArrayList<EMMessage>(messages);
        }
    }

    /** The chat service's message callback: tells the app's server of the message before it is delivered. */
    private static void callBackServer(EMMessage message) {
        String server = System.getProperty("easyfarmer.server");
        if (server == null) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(server + "/EasyFarmer/chatCallback").openConnection(Proxy.NO_PROXY);
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            String body = "from=" + URLEncoder.encode(message.getFrom(), "UTF-8") + "&to=" + URLEncoder.encode(message.getTo(), "UTF-8")
                    + "&content=" + URLEncoder.encode(message.getText(), "UTF-8") + "&time=" + message.getMsgTime();
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes(StandardCharsets.UTF_8));
            out.close();
            connection.getResponseCode();
            connection.disconnect();
        } catch (IOException e) {
            Log.w("EMChatManager", "message callback failed: " + e);
        }
    }

    private static String conversationKey(String a, String b) {
        return a.compareTo(b) <= 0 ? a + "\n" + b : b + "\n" + a;
    }
}
