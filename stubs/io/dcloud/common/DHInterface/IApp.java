// Stand-in for the HTML5+ runtime's plugin API.
package io.dcloud.common.DHInterface;

public interface IApp {
    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType eventType);

    void unregisterSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType eventType);
}
