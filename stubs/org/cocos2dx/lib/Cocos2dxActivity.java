/*
 * Stand-in for cocos2d-x's Cocos2dxActivity (the engine's Java side, which no registry serves):
 * an Activity that shows the view that onCreateView() returns. The engine itself is not here.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;

public class Cocos2dxActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Unlike cocos2d-x, this loads no native library and sets the view directly.
        setContentView(onCreateView());
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }
}
