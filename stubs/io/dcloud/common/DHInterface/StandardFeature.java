// Stand-in for the HTML5+ runtime's plugin API.
package io.dcloud.common.DHInterface;

import android.content.Context;
import android.os.Bundle;

public class StandardFeature implements ISysEventListener {
    public void onStart(Context context, Bundle savedInstanceState, String[] options) {
    }

    @Override
    public boolean onExecute(SysEventType eventType, Object args) {
        return false;
    }
}
