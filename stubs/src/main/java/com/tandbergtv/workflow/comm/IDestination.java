package com.tandbergtv.workflow.comm;

/**
 * Stand-in for the workflow engine's destination, which no registry serves. The name is the
 * resource name under which the dispatchers read their settings.
 */
public interface IDestination {

    String getName();
}
