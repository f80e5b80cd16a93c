// Stand-in for the HTML5+ runtime's plugin API.
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    IFrameView obtainFrameView();

    void evalJS(String js);
}
