package com.jalverex.sdk.model.chat;

import com.jalverex.sdk.JalverexUtils;

import java.util.Date;

import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.StandardExtensionElement;
import org.jivesoftware.smackx.nick.packet.Nick;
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
        super(new Date());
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
        ExtensionElement nickPackExt = xmppPresence.getExtension("http://jabber.org/protocol/nick");
        // No provider is registered for the avatar, so Smack parses it into a StandardExtensionElement.
        ExtensionElement avatarEvoExt = xmppPresence.getExtension("avatar", "http://jalverex.org/xmpp/avatar");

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

        if (avatarEvoExt instanceof StandardExtensionElement) {
            agentAvatarURL = ((StandardExtensionElement) avatarEvoExt).getAttributeValue("uri");
        }

        // An agent always exists, with null name or URL when not given, so jsonObject can
        // serialize it.
        agent = new JalverexAgent(agentName, agentAvatarURL, false);

    }

    public static JalverexPresence presenceFromAgent(JalverexAgent agent, int type, String contactID) {
        JalverexPresence presence = new JalverexPresence();
        presence.agent = agent;
        presence.type = type;
        presence.contactID = contactID;
        return presence;
    }

    /**
     * The agent that wrote a server JSON entry (message or attachment: agent, from_nick,
     * from_avatar, is_bot, ts), as an ONLINE presence at the entry's time; null when the entry is
     * not from an agent.
     */
    public static JalverexPresence presenceFromMessageJSON(JSONObject messageJSON) {
        if (messageJSON == null || !JalverexUtils.getJSONBoolean(messageJSON, "agent")) {
            return null;
        }
        JalverexAgent agent = new JalverexAgent(JalverexUtils.getJSONString(messageJSON, "from_nick"), JalverexUtils.getJSONString(messageJSON, "from_avatar"), JalverexUtils.getJSONBoolean(messageJSON, "is_bot"));
        JalverexPresence presence = presenceFromAgent(agent, ONLINE, null);
        // The entry's time, parsed as JalverexChatObject.setRawJSON does (epoch ms or ISO 8601).
        JalverexChatObject entry = new JalverexChatObject();
        entry.setRawJSON(messageJSON);
        presence.timestamp = entry.timestamp;
        return presence;
    }

    /**
     * Null for outgoing messages and for messages that carry no server JSON.
     */
    public static JalverexPresence presenceFromMessage(JalverexMessage message) {
        if (message == null || message.isOutgoing) {
            return null;
        }
        JalverexPresence presence = presenceFromMessageJSON(message.getRawJSON());
        if (presence != null) {
            presence.contactID = message.contactID;
        }
        return presence;
    }

    public static JalverexPresence presenceFromAttachment(JalverexAttachment attachment) {
        if (attachment == null || attachment.isOutgoing) {
            return null;
        }
        JalverexPresence presence = presenceFromMessageJSON(attachment.getRawJSON());
        if (presence != null) {
            presence.contactID = attachment.contactID;
        }
        return presence;
    }

    public boolean isOnline() {
        return type == ONLINE;
    }

    /**
     * Same type and same agent (both without an agent counts as the same).
     */
    public boolean isEqualToPresence(JalverexPresence anotherPresence) {
        if (anotherPresence == null || anotherPresence.type != type) {
            return false;
        }
        if (agent == null || anotherPresence.agent == null) {
            return agent == anotherPresence.agent;
        }
        return agent.isEqualToAgent(anotherPresence.agent);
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
