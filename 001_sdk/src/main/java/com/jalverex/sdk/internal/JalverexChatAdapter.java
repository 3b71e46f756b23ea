/*
 * Feeds a ListView with chat rows built from a private list of chat objects. Regular and typing
 * messages become speech bubbles with an avatar, while agent presences and info messages become
 * status lines. setMessages replaces that list, dropping entries the storage manager reports as
 * already present, and notifies the view; getCount and getItem read this list, not the one handed
 * to the ArrayAdapter superclass. getView reuses recycled rows through holder objects kept in view
 * tags, takes colors from the merged theme, and for incoming messages asks getAgent which agent
 * was online before the message's timestamp to choose the avatar.
 */
package com.jalverex.sdk.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.jalverex.sdk.R;
import com.jalverex.sdk.Jalverex;
import com.jalverex.sdk.JalverexUtils;
import com.jalverex.sdk.JalverexValues;
import com.jalverex.sdk.internal.managers.JalverexAPIManager;
import com.jalverex.sdk.internal.managers.JalverexChatStorageManager;
import com.jalverex.sdk.internal.managers.JalverexLocalizationManager;
import com.jalverex.sdk.model.JalverexAgent;
import com.jalverex.sdk.model.JalverexChatInfoMessage;
import com.jalverex.sdk.model.JalverexChatObject;
import com.jalverex.sdk.model.JalverexIsTypingMessage;
import com.jalverex.sdk.model.JalverexMessage;
import com.jalverex.sdk.model.JalverexPresence;
import com.jalverex.sdk.model.JalverexTheme;
import com.jalverex.sdk.model.cellholders.ChatMessageHolder;
import com.jalverex.sdk.model.cellholders.ChatStatusHolder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class JalverexChatAdapter extends ArrayAdapter<JalverexChatObject> {
	
	/**
	 * Kept so the layout inflater can be fetched on the first getView.
	 */
	private Context context;
	/**
	 * The list actually shown; setMessages replaces it rather than editing it.
	 */
	private List<JalverexChatObject> messages;
	
	private LayoutInflater inflater;
	
	/**
	 * The list also goes to ArrayAdapter, but the overridden count and item methods read the
	 * deduplicated copy built by setMessages.
	 */
	public JalverexChatAdapter(Context context, int layoutResourceId, int textViewResourceId,
			List<JalverexChatObject> messages) {
		super(context, layoutResourceId, textViewResourceId, messages);
		this.context = context;
		setMessages(messages);
	}
	
	public int getCount() {
		return messages.size();
	}
	
	public JalverexChatObject getItem(int i) {
		return messages.get(i);
	}
	
	@Override
	public long getItemId(int i) {
		// The position doubles as the id, so ids change whenever rows shift.
		return i;
	}
	
	
	/**
	 * Replaces the message list, skipping duplicated entries.
	 */
	public void setMessages(List<JalverexChatObject> messages) {
		if (this.messages != null) {
			this.messages.clear();
		}
		
		// A fresh list on every call. Each incoming object is checked only against those already
		// kept, so order is preserved and later duplicates drop out; a null argument throws at
		// size().
		this.messages = new ArrayList<JalverexChatObject>();
		for (int i=0;i<messages.size();i++) {
			JalverexChatObject obj = messages.get(i);
			if (!JalverexChatStorageManager.manager().isAlreadyThere((ArrayList<JalverexChatObject>)this.messages, obj)) {
				this.messages.add(obj);
			}
		}
		
		notifyDataSetChanged();
	}
	
	/**
	 * Retrieve the latest agent that came online before the given date,
	 * falling back to the current contact's agent.
	 */
	public JalverexAgent getAgent(Date d) {
		JalverexAgent agent = null;
		// A null date returns null at once, skipping the contact fallback below.
		if (d == null) return null; // it should not be null
		// Scanning from the end finds the last ONLINE presence strictly before d. Example: with
		// Online(A, 10:00), a message at 10:05 and Online(B, 10:10), the 10:05 message gets A,
		// because 10:10 is not before 10:05.
		for (int i = messages.size()-1; i >= 0; i--) {
			Object o = messages.get(i);
			if (o instanceof JalverexPresence) {
				JalverexPresence presence = (JalverexPresence) o;
				if (presence.type == JalverexPresence.ONLINE && presence.timestamp.before(d)) {
					agent = presence.agent;
					break;
				}
			}
		}
		// When no presence qualifies, the current contact's agent is used; with no contact the
		// result stays null and the row shows the default avatar.
		if (agent == null && JalverexAPIManager.manager().contact() != null) {
			agent = JalverexAPIManager.manager().contact().getAgent();
		}
		return agent;
	}

	@Override
    public int getViewTypeCount() {
        // Two view types, matching the two layouts inflated in getView; the ListView passes a
        // recycled view only to a position reporting the same type.
        return 2;
    }
	
	@Override
    public int getItemViewType(int position) {
        JalverexChatObject obj = getItem(position);
        // Typing messages are not JalverexMessage instances here, so they get view type 1 even
        // though they use the message cell layout.
        if (obj instanceof JalverexMessage) {
            // for regular messages we use the 0th layout
            return 0;
        }
        else {
            // statuses and info message layout is the 1st
            return 1;
        }
    }
	
	@SuppressLint("NewApi")
	@Override
	public View getView(int i, View view, ViewGroup parent) {
		JalverexChatObject theObject = getItem(i);
		ChatStatusHolder statusView = null;
		ChatMessageHolder messageView = null;
		
		if (inflater == null) {
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		if (view == null) {
			// Message and typing objects share the bubble layout, while presences and info
			// messages share the status layout.
			if (theObject instanceof JalverexMessage || theObject instanceof JalverexIsTypingMessage) {
				// Inflated with no parent, so layout_ attributes on the layout's root element are
				// not applied.
				view = inflater.inflate(R.layout.jalverex_chat_cell, null);
				messageView = new ChatMessageHolder();
				
				messageView.baloonTextView = (TextView)view.findViewById(R.id.baloonTextView);
				messageView.avatarView = (RoundedNetworkImageView)view.findViewById(R.id.avatarView);
				messageView.defaultAvatarView = (TextView) view.findViewById(R.id.defaultAvatarView);
				// The holder stored in the tag saves the findViewById lookups when this row is
				// reused.
				view.setTag(messageView);
			} else if (theObject instanceof JalverexPresence || theObject instanceof JalverexChatInfoMessage) {
				view = inflater.inflate(R.layout.jalverex_chat_status_cell, null);
				statusView = new ChatStatusHolder();
				statusView.statusTextView = (TextView)view.findViewById(R.id.statusTextView);
				statusView.circle = view.findViewById(R.id.statusCircleView);
				
				view.setTag(statusView);
			}
			
		} else {
			// re-use existing view and set tags
			if (theObject instanceof JalverexMessage || theObject instanceof JalverexIsTypingMessage) {
				// The recycled view's tag is cast to the holder for this object's kind, which only
				// holds if the view came from the matching layout.
				messageView = (ChatMessageHolder)view.getTag();
			} else if (theObject instanceof JalverexPresence || theObject instanceof JalverexChatInfoMessage) {
				statusView = (ChatStatusHolder) view.getTag();
			}
		}
		
		int currentAPIVersion = JalverexUtils.getAndroidVersion();
		
		if (theObject instanceof JalverexMessage || theObject instanceof JalverexIsTypingMessage) {

			// The cast assumes the typing message is a JalverexMessage; if it is not, this throws.
			JalverexMessage message = (JalverexMessage) theObject;
			JalverexAgent theAgent = getAgent(message.timestamp);
			// merge Theme value into message text view
			TextView baloonTextView = messageView.baloonTextView;
	        RoundedNetworkImageView localAvatarView = messageView.avatarView;
	        RelativeLayout.LayoutParams objTextViewParams = (RelativeLayout.LayoutParams) baloonTextView.getLayoutParams();
	        TextView defaultAvatarView = messageView.defaultAvatarView;
			
			baloonTextView.setText(message.messageText);
			baloonTextView.setTextSize(18);
			
			// Only objects whose class is exactly JalverexMessage get the plain font; any
			// subclass, including a typing message that passed the cast above, is set up with the
			// icon font at 18.
			if (theObject.getClass() == JalverexMessage.class) {
				baloonTextView.setTypeface(Typeface.SANS_SERIF);
			} else {
				JalverexIconFont.setupTextView(baloonTextView, 18);
			}
			
			int arrowPosition = 0;
	        
	        // Outgoing bubbles sit at the right with no avatar; the margins are raw pixels, 80 on
	        // the far side and 4 next to the edge.
	        if (message.isOutgoing == true) {
	        	localAvatarView.setVisibility(View.GONE);
	        	defaultAvatarView.setVisibility(View.GONE);
	        	
	        	objTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		        // set LEFT/RIGHT margins 
		        objTextViewParams.leftMargin   = 80;
		        objTextViewParams.rightMargin  = 4;
				arrowPosition = JalverexBaloonDrawable.RIGHT;
	        	
	        } else {

	        	arrowPosition = JalverexBaloonDrawable.LEFT;
	        	
				// Passing 0 removes the right-align rule a recycled outgoing row may still carry;
				// without it, an incoming bubble could stay on the right.
				objTextViewParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,0);
				// An agent with an avatar URL gets a network image through the shared Volley
				// loader; otherwise an agent glyph on a filled rounded background is shown
				// instead.
				if (theAgent != null && theAgent.avatarURL != null) {
					localAvatarView.setVisibility(View.VISIBLE);
					defaultAvatarView.setVisibility(View.GONE);
					
					NetworkImageView avatarView = localAvatarView;
					ImageLoader loader = JalverexAPIManager.manager().getNetworkImageLoader();
					avatarView.setImageUrl(theAgent.avatarURL, loader);
				} else {
					defaultAvatarView.setText(JalverexIconFont.JalverexFontValues.IconAgent);
					defaultAvatarView.setTextColor(JalverexTheme.getMergedTheme().chatBackgroundColor);
					JalverexIconFont.setupTextView(defaultAvatarView, 40);
					GradientDrawable defaultAvatarBackground = new GradientDrawable();
					defaultAvatarBackground.setCornerRadius(JalverexUtils.getDPI(40));
					defaultAvatarBackground.setColor(Color.parseColor("#34495E"));
					// setBackground only exists from API 16 on, so older versions go through
					// setBackgroundDrawable.
					if (JalverexUtils.isApiLevelAtLeast(16)){
						defaultAvatarView.setBackground(defaultAvatarBackground);
					} else {
						defaultAvatarView.setBackgroundDrawable(defaultAvatarBackground);
					}

					defaultAvatarView.setVisibility(View.VISIBLE);
					localAvatarView.setVisibility(View.GONE);
				}
		        // set LEFT/RIGHT margins 
				objTextViewParams.leftMargin   = 4;
		        objTextViewParams.rightMargin  = 80;
	        }
			baloonTextView.setLayoutParams(objTextViewParams);

			// add baloon bubble drawable, stretch it to layout and render on text view
			JalverexBaloonDrawable baloonBubble = new JalverexBaloonDrawable(arrowPosition, 9, 4);
			baloonBubble.setCornerRadius(JalverexTheme.getMergedTheme().chatBubbleCornerRadius);

			if(message.isOutgoing){
				baloonBubble.setColor(JalverexTheme.getMergedTheme().chatBubbleOutgoingColor);
				baloonTextView.setTextColor(JalverexTheme.getMergedTheme().chatBubbleOutgoingTextColor);
			}else{
				baloonBubble.setColor(JalverexTheme.getMergedTheme().chatBubbleIncomingColor);
				baloonTextView.setTextColor(JalverexTheme.getMergedTheme().chatBubbleIncomingTextColor);
			}
			
			if (currentAPIVersion >= 16){
				baloonTextView.setBackground(baloonBubble);
			} else {
				baloonTextView.setBackgroundDrawable(baloonBubble);
			}
			
		} else if (theObject instanceof JalverexPresence) {
			TextView textView = statusView.statusTextView;
			View statusCircleView = statusView.circle;
			
			JalverexPresence presence = (JalverexPresence) theObject;
			
			// get agent from presence
			JalverexAgent theAgent = presence.agent;
			
			
			// A GONE presence shows the current contact's agent instead of the one stored in the
			// presence, or no agent when there is no contact.
			if (presence.type == JalverexPresence.GONE) {
				// use the contact's agent if this is an offline presence
				theAgent = (Jalverex.getContact() != null) ? Jalverex.getContact().getAgent() : null;
			}
			
			textView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
			
			String theText = JalverexLocalizationManager.manager().getLocalizedString(JalverexValues.JalverexStringAgentOnline);
			String agentLabel = JalverexLocalizationManager.manager().getLocalizedString(JalverexValues.JalverexStringAgent);
			
			Drawable circleDrawable = Jalverex.getContext().getResources().getDrawable(R.drawable.jalverex_chat_online_circle);
			if (presence.type == JalverexPresence.GONE) {
				theText = JalverexLocalizationManager.manager().getLocalizedString(JalverexValues.JalverexStringAgentOffline);
				circleDrawable = Jalverex.getContext().getResources().getDrawable(R.drawable.jalverex_chat_offline_circle);
			}

			// The line is the agent label, name and status joined by spaces. A null name becomes
			// empty, which leaves two spaces between label and status; with no agent it is just
			// label and status.
			if (theAgent != null) {
				String agName = (theAgent.name != null) ? theAgent.name : "";
				theText = agentLabel + " " + agName + " " + theText;
			} else {
				theText = agentLabel + " " + theText;
			}
			
			// circle
			if (currentAPIVersion >= 16) {
				statusCircleView.setBackground(circleDrawable);
			} else {
				statusCircleView.setBackgroundDrawable(circleDrawable);
			}
			statusCircleView.setVisibility(View.VISIBLE);
			
			// text
			textView.setText(theText);
			// This gravity replaces the LEFT | CENTER_VERTICAL set above, so the text ends up left
			// aligned only.
			textView.setGravity(Gravity.LEFT);
			textView.setBackgroundColor(Color.TRANSPARENT);
			textView.setTypeface(Typeface.SANS_SERIF);
			textView.setTextSize(18);
			textView.setTextColor(JalverexTheme.getMergedTheme().chatStatusTextColor);
			
		} else if (theObject instanceof JalverexChatInfoMessage) {
			
			JalverexChatInfoMessage info = (JalverexChatInfoMessage) theObject;
			TextView textView = statusView.statusTextView;
			View statusCircleView = statusView.circle;
			
			// no need to display circle
			statusCircleView.setVisibility(View.GONE);
			
			String theText = info.messageText;
			// text
			textView.setTypeface(null, Typeface.NORMAL);
			textView.setText(theText);
			textView.setGravity(Gravity.CENTER);
			textView.setTextColor(JalverexTheme.getMergedTheme().chatStatusTextColor);
			
		}
		return view;
		
	}

	

	
}
