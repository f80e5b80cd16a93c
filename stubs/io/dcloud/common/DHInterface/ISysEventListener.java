// Stand-in for the HTML5+ runtime's plugin API.
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType { onActivityResult }

    boolean onExecute(SysEventType eventType, Object args);
}
