package com.zalverex.tm.cpe.autoconfig;

import android.util.Log;

import com.zalverex.tm.cpe.core.CpeComonent;
import com.zalverex.tm.cpe.core.CpeContext;
import com.zalverex.tm.cpe.core.manager.AutoConfigManager;
import com.zalverex.tm.cpe.core.manager.AutoconfigManagerException;
import com.zalverex.tm.cpe.core.manager.LocalConfigManager;
import com.zalverex.tm.cpe.core.manager.RemoteConfigManager;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ManagementServer;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.Node;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.Syntax;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * The data model: the parameters of datamodel.txt (path, type, rw or ro, default) with the values
 * set since, which are kept in the app's files folder across restarts.
 */
public class AutoConfigComponent extends CpeComonent implements AutoConfigManager, LocalConfigManager,
        RemoteConfigManager {
    private static final String TAG = "AutoConfigComponent";
    private static final String MODEL = "/datamodel.txt";
    public static final String VALUES_FILE = "cpe_datamodel.properties";

    /**
     * The map keeps insertion order, so query and getManagementServer list nodes in datamodel.txt
     * order, with names added later at the end.
     */
    private final Map<String, ModifiableParameterNode> mParameters = new LinkedHashMap<String, ModifiableParameterNode>();
    /**
     * This holds only the values set since the model was read, not the defaults; it is exactly
     * what save writes.
     */
    private final Properties mValues = new Properties();
    private File mValuesFile;

    @Override
    public void setContext(CpeContext context) {
        // The file lives in the app's private files folder, so it survives restarts but not a
        // clearing of the app data.
        mValuesFile = new File(context.getAndroidContext().getFilesDir(), VALUES_FILE);
        load();
    }

    /**
     * Defaults are read first and the kept values are laid on top. A kept name that the model
     * lacks becomes a writable string parameter.
     */
    private synchronized void load() {
        mParameters.clear();
        try (InputStream in = AutoConfigComponent.class.getResourceAsStream(MODEL)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // The fields are name, type, rw or ro, and default. The limit of 4 keeps spaces
                // inside the default: "A.B string rw x y" gives the default "x y". Blank lines
                // split to a single field and are skipped.
                String[] fields = line.trim().split("\\s+", 4);
                if (fields.length < 3 || fields[0].startsWith("#")) {
                    continue;
                }
                // Any access word other than "rw" makes the parameter read-only. A repeated name
                // replaces the earlier node but keeps the earlier position in the map.
                put(fields[0], fields[1], "rw".equals(fields[2]), fields.length == 4 ? fields[3] : "");
            }
            // An IOException while reading the model skips the kept file too. Values already in
            // mValues are still applied below.
            if (mValuesFile.exists()) {
                try (InputStream values = new FileInputStream(mValuesFile)) {
                    mValues.load(values);
                }
            }
        } catch (IOException e) {
            Log.e(TAG, "data model not read", e);
        }
        // This runs outside the try, so it runs even when reading failed.
        for (String name : mValues.stringPropertyNames()) {
            ModifiableParameterNode node = mParameters.get(name);
            if (node == null) {
                node = put(name, "string", true, "");
            }
            node.setValue(mValues.getProperty(name));
        }
    }

    private ModifiableParameterNode put(String name, String type, boolean writable, String value) {
        ModifiableParameterNode node = new ModifiableParameterNode();
        node.setName(name);
        node.setSyntax(new Syntax(type));
        node.setWritable(writable);
        node.setValue(value);
        mParameters.put(name, node);
        return node;
    }

    @Override
    public synchronized List<Node> query(String path, boolean nextLevel) throws AutoconfigManagerException {
        List<Node> nodes = new ArrayList<Node>();
        for (ModifiableParameterNode node : mParameters.values()) {
            String name = node.getName();
            // A name matches when it equals the path, or when the path ends in '.' and is a prefix
            // of the name. With nextLevel, the rest of the name after the prefix must hold no
            // further '.'. For example, "Device.ManagementServer." then matches
            // "Device.ManagementServer.URL" but not "Device.ManagementServer.A.B". Objects are not
            // nodes, so only parameters are ever returned.
            if (name.equals(path) || path.endsWith(".") && name.startsWith(path)
                    && (!nextLevel || name.indexOf('.', path.length()) < 0)) {
                nodes.add(node);
            }
        }
        // No match at all is an invalid name; this includes an object path given without its
        // trailing '.'.
        if (nodes.isEmpty()) {
            throw new AutoconfigManagerException(AutoconfigManagerException.INVALID_PARAMETER_NAME, path);
        }
        return nodes;
    }

    @Override
    public synchronized ParameterNode getParameterNode(String name) {
        // An unknown name gives null, not an exception.
        return mParameters.get(name);
    }

    /**
     * A local set may write read-only parameters; only the remote set refuses them.
     */
    @Override
    public void setLocalParameterValues(Map<String, String> values) throws AutoconfigManagerException {
        set(values, false);
    }

    @Override
    public void setParameterValues(Map<String, String> values) throws AutoconfigManagerException {
        set(values, true);
    }

    /**
     * Checks every value first, so that a request is applied whole or not at all.
     */
    private synchronized void set(Map<String, String> values, boolean remote) throws AutoconfigManagerException {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            ModifiableParameterNode node = mParameters.get(entry.getKey());
            if (node == null) {
                throw new AutoconfigManagerException(AutoconfigManagerException.INVALID_PARAMETER_NAME,
                        entry.getKey());
            }
            if (remote && !node.isWritable()) {
                throw new AutoconfigManagerException(AutoconfigManagerException.NON_WRITABLE_PARAMETER,
                        entry.getKey());
            }
            // When several entries are bad, the first one in the map's order decides the fault
            // code that is thrown.
            if (!node.getSyntax().getDataType().isValid(entry.getValue())) {
                throw new AutoconfigManagerException(AutoconfigManagerException.INVALID_PARAMETER_VALUE,
                        entry.getKey() + "=" + entry.getValue());
            }
        }
        // Every key was found in the first pass, so the lookup here cannot return null.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            mParameters.get(entry.getKey()).setValue(entry.getValue());
            mValues.setProperty(entry.getKey(), entry.getValue());
        }
        // A failed save is only logged. The new values then stay in memory while the file keeps
        // the old ones.
        save();
    }

    @Override
    public synchronized void addParameter(Map<String, String> values) {
        // Nothing is validated here. An existing name is replaced by a writable string node, even
        // one that was read-only.
        for (Map.Entry<String, String> entry : values.entrySet()) {
            put(entry.getKey(), "string", true, entry.getValue());
            mValues.setProperty(entry.getKey(), entry.getValue());
        }
        save();
    }

    private void save() {
        // Each save rewrites the whole file with every value set since the model was read.
        try (OutputStream out = new FileOutputStream(mValuesFile)) {
            mValues.store(out, null);
        } catch (IOException e) {
            Log.e(TAG, "values not kept", e);
        }
    }

    @Override
    public synchronized ManagementServer getManagementServer() {
        // A new object is built on each call, holding the live nodes. Keys are the rest of each
        // name after the prefix: "Device.ManagementServer.URL" is kept under "URL", and a deeper
        // name keeps its dots, as in "A.B".
        ModifiableObjectNode object = new ModifiableObjectNode("Device.ManagementServer.");
        for (ModifiableParameterNode node : mParameters.values()) {
            if (node.getName().startsWith("Device.ManagementServer.")) {
                object.getParameterNode().put(node.getName().substring("Device.ManagementServer.".length()), node);
            }
        }
        return new ManagementServer(object);
    }
}
