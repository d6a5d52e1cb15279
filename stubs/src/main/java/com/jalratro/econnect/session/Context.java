// Stand-in for com.jalratro.econnect.session.Context, written for this project from its callers; not the original library.
package com.jalratro.econnect.session;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named values ("topics") kept per session, e.g. USER_ID, OWNER_ID, MACHINE_ID set by sign-in.
 * Each topic is registered with a scope number; deregistering names the same scope. The context
 * also knows its session id and the signed-in user ("code@domain", "" before sign-in).
 */
public class Context implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String sessionId;
    private final Map<String, Object> topics = new LinkedHashMap<String, Object>();
    private final Map<String, Integer> scopes = new LinkedHashMap<String, Integer>();
    private volatile String user = "";

    public Context(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public synchronized void registerTopic(String name, Object value, int scope) {
        topics.put(name, value);
        scopes.put(name, Integer.valueOf(scope));
    }

    /** Registers a topic with scope 0. */
    public void registerTopic(String name, Object value) {
        registerTopic(name, value, 0);
    }

    /** Removes the topic when it was registered with this scope. */
    public synchronized void deregisterTopic(String name, int scope) {
        Integer s = scopes.get(name);

        if (s != null && s.intValue() == scope) {
            topics.remove(name);
            scopes.remove(name);
        }
    }

    public synchronized Object getTopic(String name) {
        return topics.get(name);
    }

    /** A copy of every topic, in registration order. */
    public synchronized Map<String, Object> getTopics() {
        return new LinkedHashMap<String, Object>(topics);
    }

    public synchronized void clearTopics() {
        topics.clear();
        scopes.clear();
    }

    /** The signed-in user as "code@domain"; "" when nobody is signed in. */
    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user == null ? "" : user;
    }
}
