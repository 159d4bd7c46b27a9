package com.zalverex.tm.cpe.core;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.zalverex.tm.cpe.core.manager.AutoConfigManager;
import com.zalverex.tm.cpe.core.manager.AutoconfigManagerException;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;
import com.zalverex.tm.cpe.tr069.AcsAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * What the parts of the CPE share: the Android context, the managers, the components, the RPC
 * handlers and listeners, the settings and the ACS agent.
 */
public class CpeContext {
    private static final String TAG = "CpeContext";

    private final Context mAndroidContext;
    /**
     * Managers are keyed by interface class, and one object may sit under several keys. In the
     * shown code, every registration happens in onCreate, before start.
     */
    private final Map<Class<?>, Object> mManagers = new HashMap<Class<?>, Object>();
    private final List<CpeComonent> mComponents = new ArrayList<CpeComonent>();
    private final Map<String, CpeRpcMethodHandler> mRpcHandlers = new HashMap<String, CpeRpcMethodHandler>();
    /**
     * A copy-on-write list lets listeners be added or cleared while sendBoardCast walks a snapshot
     * of them.
     */
    private final List<CpeRpcMethodListener> mListeners = new CopyOnWriteArrayList<CpeRpcMethodListener>();
    private final Settings mSettings = new Settings();
    private final CpeState mCpeState = new CpeState();
    private final AcsAgent mAcsAgent;
    private final Handler mCommonHandler;

    public CpeContext(Context androidContext) {
        mAndroidContext = androidContext;
        // Work posted to getCommonHandler runs on this one thread, in the order it was posted.
        HandlerThread commonThread = new HandlerThread("cpeCommon");
        commonThread.start();
        mCommonHandler = new Handler(commonThread.getLooper());
        // The agent is built after the handler, with a context whose managers are still empty.
        mAcsAgent = new AcsAgent(this);
    }

    public Context getAndroidContext() {
        return mAndroidContext;
    }

    @SuppressWarnings("unchecked")
    public <T> T getManager(Class<T> clazz) {
        // The result is null when nothing is registered under this exact class; a subtype key does
        // not match.
        return (T) mManagers.get(clazz);
    }

    public <T> void registerManager(Class<T> clazz, T manager) {
        mManagers.put(clazz, manager);
    }

    public void addComponent(CpeComonent component) {
        // setContext comes before the add, so a component reads the context, as
        // AutoConfigComponent does when it loads its data model, before it is started.
        component.setContext(this);
        mComponents.add(component);
    }

    public void registerRpcHandler(String methodName, CpeRpcMethodHandler handler) {
        // The handler gets this context here. The same handler object registered under two names
        // still holds one context.
        handler.mContext = this;
        mRpcHandlers.put(methodName, handler);
    }

    public CpeRpcMethodHandler getRpcHandler(String methodName) {
        return mRpcHandlers.get(methodName);
    }

    public Settings getSettings() {
        return mSettings;
    }

    public CpeState getCpeState() {
        return mCpeState;
    }

    public AcsAgent getAcsAgent() {
        return mAcsAgent;
    }

    public Handler getCommonHandler() {
        return mCommonHandler;
    }

    public void registerTr069Listener(CpeRpcMethodListener listener) {
        mListeners.add(listener);
    }

    /**
     * Tells each listener of the action what changed: a parameter listener gets those of its names
     * that are among the given ones, with their values in the data model; the other kind gets the
     * given strings themselves, keyed by their position.
     */
    public void sendBoardCast(String action, String[] names, String parameterKey, String taskId) {
        // Null names count as no names given.
        List<String> given = names == null ? new ArrayList<String>() : Arrays.asList(names);
        for (CpeRpcMethodListener listener : mListeners) {
            if (!listener.getAction().equals(action)) {
                continue;
            }
            Map<String, String> changed = new LinkedHashMap<String, String>();
            if (listener.isParameter()) {
                for (String name : listener.getNames()) {
                    if (given.contains(name)) {
                        // The value is read from the data model now; a name the model lacks gives
                        // null.
                        changed.put(name, getValue(name));
                    }
                }
                // A parameter listener is skipped when none of its names changed.
                if (changed.isEmpty()) {
                    continue;
                }
            } else {
                // The keys are the positions: {"a", "b"} gives {"0": "a", "1": "b"}. With no names
                // given, the listener still gets an empty map.
                for (int i = 0; i < given.size(); i++) {
                    changed.put(String.valueOf(i), given.get(i));
                }
            }
            listener.onReceive(changed, parameterKey, taskId);
        }
    }

    private String getValue(String name) {
        try {
            ParameterNode node = getManager(AutoConfigManager.class).getParameterNode(name);
            return node == null ? null : node.getValue();
        } catch (AutoconfigManagerException e) {
            Log.e(TAG, e.getMessage() + "");
            return null;
        }
    }

    public void start() {
        for (CpeComonent component : mComponents) {
            component.start();
        }
    }

    public void stop() {
        // Components stop in the reverse of their start order.
        for (int i = mComponents.size() - 1; i >= 0; i--) {
            mComponents.get(i).stop();
        }
        // Every listener is dropped here, so each component must register its listeners again when
        // it starts.
        mListeners.clear();
    }

    /**
     * Stops and starts the components; they register their listeners again when they start.
     */
    public void restartCpe() {
        // The data model is not read again here, because AutoConfigComponent loads it in
        // setContext, not in start.
        stop();
        start();
    }
}
