package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;

import java.util.Date;

import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.PacketExtension;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.packet.Nick;
import org.json.JSONObject;

/**
 * Agent presence change, ONLINE or GONE, with the agent's nick and avatar.
 */
public class JalverexPresence extends JalverexChatObject {

    public static int ONLINE = 1;
    public static int GONE = 2;

    public JalverexAgent agent;
    public int type;

    public JalverexPresence() {
        super(null, new Date());
    }

    public JalverexPresence(JSONObject jsonObjRepr) {
        super(jsonObjRepr);
        // A missing "agent" object is still passed to JalverexAgent.
        this.agent = new JalverexAgent(JalverexUtils.getJSONObject(jsonObjRepr, "agent"));
        this.type = JalverexUtils.getJSONInt(jsonObjRepr,"presencetype");
    }

    public JalverexPresence(Presence xmppPresence) {
        this();

        // Any presence that is not available counts as GONE.
        type = xmppPresence.isAvailable() ? ONLINE : GONE;
        PacketExtension nickPackExt = xmppPresence.getExtension("http://jabber.org/protocol/nick");
        DefaultPacketExtension avatarEvoExt = (DefaultPacketExtension) xmppPresence.getExtension("avatar", "http://jalverex.org/xmpp/avatar");

        String agentName = null;
        String agentAvatarURL = null;

        if (nickPackExt != null) {
            Nick n = null;
            // The nick is read only when the extension was parsed as Nick.
            if (nickPackExt instanceof Nick) {
                n = (Nick) nickPackExt;
                agentName = n.getName();
            }
        }

        if (avatarEvoExt != null) {
            agentAvatarURL = avatarEvoExt.getValue("uri");
        }

        // An agent always exists, with null name or URL when not given, so jsonObject can
        // serialize it.
        agent = new JalverexAgent(agentName, agentAvatarURL);

    }

    public JSONObject jsonObject() {
        JSONObject ret = super.jsonObject();
        if (ret != null) {
            JalverexUtils.putJSONObject(ret, "agent", agent.jsonObject());
            JalverexUtils.putJSONInt(ret, "presencetype", type);
        }
        return ret;
    }

}
