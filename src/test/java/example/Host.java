/*
 * An Activity that acts as the webview, frame view and app for plugins under Robolectric: every
 * obtain and get method returns this, evalJS records statements in js, and registered listeners
 * receive each onActivityResult. feature looks up a feature's class in assets
 * data/dcloud_properties.xml and starts a new instance. exec calls the action as a public method
 * on that instance, and run starts UpdateService and waits for it to stop itself.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import cn.aiqy.service.UpdateService;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.IFrameView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.ISysEventListener.SysEventType;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;

import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPathFactory;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;
import org.xml.sax.InputSource;

// Does the HTML5+ runtime's part: the page's webview, its frame and the app.
public class Host extends Activity implements IWebview, IFrameView, IApp {
    /**
     * Holds every evalJS statement in call order, so js.get(0) is the first callback made.
     */
    public final List<String> js = new ArrayList<>();
    /**
     * The event type is ignored, and a listener registered twice is kept twice and called twice.
     */
    private final List<ISysEventListener> listeners = new ArrayList<>();

    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public IFrameView obtainFrameView() {
        return this;
    }

    @Override
    public IApp obtainApp() {
        return this;
    }

    @Override
    public void evalJS(String statement) {
        System.out.println("evalJS: " + statement);
        js.add(statement);
    }

    @Override
    public void registerSysEventListener(ISysEventListener listener, SysEventType eventType) {
        listeners.add(listener);
    }

    @Override
    public void unregisterSysEventListener(ISysEventListener listener, SysEventType eventType) {
        listeners.remove(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Iterating over a copy lets a listener unregister itself during the call without a
        // ConcurrentModificationException.
        for (ISysEventListener listener : new ArrayList<>(listeners)) {
            listener.onExecute(SysEventType.onActivityResult, new Object[]{requestCode, resultCode, data});
        }
    }

    public StandardFeature feature(String name) throws Exception {
        // Returns the value attribute of the feature element with this name. The XML is parsed
        // again on every call.
        String type = XPathFactory.newInstance().newXPath().evaluate("//feature[@name='" + name + "']/@value",
                new InputSource(getAssets().open("data/dcloud_properties.xml")));
        StandardFeature plugin = (StandardFeature) Class.forName(type).newInstance();
        // The plugin is started with this host as context, no saved state and no options.
        plugin.onStart(this, null, new String[0]);
        return plugin;
    }

    // runs a started service as Android does
    public static ShadowService run(Intent start) throws InterruptedException {
        // Flags 0 and startId 1, so the service's stopSelf(1) matches the latest start and stops
        // it.
        ShadowService service = shadowOf(Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get());
        // Polls every 100 ms for up to 300 rounds, about 30 seconds. On timeout it returns the
        // service still running.
        for (int i = 0; i < 300 && !service.isStoppedBySelf(); i++) {
            Thread.sleep(100);
        }
        return service;
    }

    // a page's plus.bridge.exec(feature, action, args)
    public void exec(String feature, String action, String args) throws Exception {
        StandardFeature plugin = feature(feature);
        // getMethod finds only public methods taking exactly (IWebview, JSONArray). Exceptions
        // thrown by the action come back wrapped in InvocationTargetException.
        plugin.getClass().getMethod(action, IWebview.class, JSONArray.class).invoke(plugin, this, new JSONArray(args));
    }
}
