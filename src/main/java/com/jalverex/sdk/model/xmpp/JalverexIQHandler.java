/*
 * Adapts a JalverexIQHandlerI callback to Smack's IQ request handler interface. The handler
 * matches IQs by child element name, declares no namespace, and returns whatever the callback
 * returns. The public constructor leaves the IQ type unset. getSetTypeHandler and
 * getGetTypeHandler each create and cache one copy fixed to set or get, sharing the same callback
 * and element, so that each copy can be registered on its own.
 */
package com.jalverex.sdk.model.xmpp;

import com.jalverex.sdk.internal.JalverexLog;

import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;

public class JalverexIQHandler implements IQRequestHandler {

    private JalverexIQHandlerI customHandler = null;
    private JalverexIQHandler setHandler = null;
    private JalverexIQHandler getHandler = null;
    private IQ.Type type;
    private String element = null;

    public JalverexIQHandler(JalverexIQHandlerI handler, String element)
    {
        this.customHandler = handler;
        this.element = element;
    }

    private JalverexIQHandler(IQ.Type type, JalverexIQHandlerI handler, String element)
    {
        this.type = type;
        this.customHandler = handler;
        this.element = element;
    }


    @Override
    public IQ handleIQRequest(IQ iq) {
        // With no callback, the IQ is only logged and null is returned.
        if (customHandler != null)
            return customHandler.handleIQ(iq);
        else
            JalverexLog.VDLog("JalverexIQHandler", "customHandler not set "+iq.toXML(null).toString());
        return null;

    }

    @Override
    public Mode getMode() {
        return Mode.async;
    }

    @Override
    public IQ.Type getType() {
        return type;
    }

    @Override
    public String getElement() {
        return element;
    }

    @Override
    public String getNamespace() {
        return null;
    }


    /**
     * The first call builds the set-typed copy and later calls return the same instance; the
     * get-typed variant below works the same way.
     */
    public JalverexIQHandler getSetTypeHandler()
    {
        if (setHandler == null)
            setHandler = new JalverexIQHandler(IQ.Type.set, customHandler, element);
        return setHandler;
    }

    public JalverexIQHandler getGetTypeHandler()
    {
        if (getHandler == null)
            getHandler = new JalverexIQHandler(IQ.Type.get, customHandler, element);
        return getHandler;
    }


    /**
     * Callback that receives each matched IQ; its return value becomes the handler's result.
     */
    public interface JalverexIQHandlerI
    {
        IQ handleIQ(IQ iq);
    }

}
