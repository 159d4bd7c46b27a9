package com.zalverex.tm.cpe.core.manager;

import com.zalverex.tm.cpe.core.manager.mode.autoconfig.Node;
import com.zalverex.tm.cpe.core.manager.mode.autoconfig.ParameterNode;

import java.util.List;

/**
 * Reads the data model.
 */
public interface AutoConfigManager {

    /**
     * The parameters at a path: the one named, or those under an object path ending in '.'
     * (only its own, when nextLevel is true).
     */
    List<Node> query(String path, boolean nextLevel) throws AutoconfigManagerException;

    /**
     * The parameter of that name, or null if the data model has none.
     */
    ParameterNode getParameterNode(String name) throws AutoconfigManagerException;
}
