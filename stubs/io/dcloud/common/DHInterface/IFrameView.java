// Stand-in for the HTML5+ runtime's plugin API.
package io.dcloud.common.DHInterface;

public interface IFrameView {
    IApp obtainApp();
}
