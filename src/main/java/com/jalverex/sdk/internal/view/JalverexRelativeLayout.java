/*
 * A RelativeLayout that accepts a Matrix from package callers through setMatrix, which stores it,
 * logs it and requests a new layout pass. Each constructor calls setWillNotDraw(false), which a
 * ViewGroup needs before Android will invoke its onDraw. onDraw then falls through to the normal
 * RelativeLayout drawing.
 */
package com.jalverex.sdk.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.jalverex.sdk.internal.JalverexLog;

public class JalverexRelativeLayout extends RelativeLayout {

    private Matrix _mMatrix;

    public JalverexRelativeLayout(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public JalverexRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
    }

    public JalverexRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
    }

    void setMatrix(Matrix m) {
        _mMatrix = m;
        JalverexLog.VDLog("setMatrix >>>>>>>>>>>>>>>> " + _mMatrix);
        this.requestLayout();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_mMatrix != null) {
        }
        super.onDraw(canvas);
    }
}
