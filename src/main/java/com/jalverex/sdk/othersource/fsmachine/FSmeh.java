/*
 * Runs a table-driven state machine: each integer state maps event names to On handlers, process
 * sends an event to the current state's handler (falling back to the "*" handler), and enter moves
 * between states by sending "exit" to the old state and "entry" to the new one. While enter is
 * moving, any other event sent to process is held in a queue instead of being run, and flushQueue
 * replays the held events against the resulting state. The optional FSmehStateCallback sees each
 * entry and exit before the handlers run, and it names states for the log. The handler tables, the
 * current state and the queue are all per-instance fields shared by these methods.
 */
package com.jalverex.sdk.othersource.fsmachine;

import android.os.Handler;
import android.os.Looper;

import com.jalverex.sdk.internal.JalverexLog;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Finite state-machine class, helps on managing states and events.
 */
public class FSmeh {
	
	/**
	 * Callback that does nothing; registering an event with it makes that event match and be
	 * ignored instead of falling through to the "*" handler.
	 */
	static public final On.OnCB NO_OP = new On.OnCB() {
		@Override
		public void on(String event, ArrayList args) {}
	};
	
	/**
	 * Event names that enter sends to the old and the new state; _process exempts both from the
	 * transition queue.
	 */
	public static final String kEntry = "entry";
	public static final String kExit = "exit";
	/**
	 * Key for a per-state fallback handler, used when a state has no handler for the exact event.
	 */
	public static final String kAny = "*";
	
	public interface FSmehStateCallback {
		void onStateEntry(Integer state);
		void onStateExit(Integer state);
		String nameForState(Integer state);
	}
	
	/**
	 * Handler tables keyed by the state's decimal text, so state 5 is stored under "5"; each inner
	 * map holds at most one On per event name.
	 */
	private final HashMap<String, HashMap<String,On>> states;
	
	private Integer currentState;
	/**
	 * Once currentState equals this value, enter ignores further moves; -999 is the default.
	 */
	private Integer finalState = -999;
	private Handler runQueue;
	
	private boolean logEnabled = false;
	
	public FSmeh(Handler runQueue) {
		this(null, runQueue);
	}
	
	@SuppressWarnings("unchecked")
	public FSmeh(HashMap handlers, Handler runQueue) {
		this.states = new HashMap<String, HashMap<String,On>>();
		if (handlers!=null) {
			this.states.putAll(handlers);
		}
		this.runQueue = runQueue;
		if (this.runQueue == null) {
			this.runQueue = new Handler(Looper.getMainLooper());
		}
		// -1 marks the initial state; stateTag logs it as FSMEH_INIT.
		this.currentState = -1;
		isTransitingState = false;
	}
	
	public void setFinalState(Integer s) {
		this.finalState = s;
	}
	
	public void setLog(boolean enabled, String tag) {
		this.logEnabled = enabled;
		if (tag!=null) {
			this.tag = tag;
		}
	}

	private FSmehStateCallback stateCallback;
	public void setStateCallback(FSmehStateCallback scb) {
		stateCallback = scb;
	}
	
	public Integer getState() {
		return this.currentState;
	}
	
	public void add(Integer st, On handler) {
		addHandlers(st, group(handler));
	}
	
	@SuppressWarnings("unchecked")
	public void addHandlers(Integer st, ArrayList<On> inHandlers) {
		HashMap<String, On> handlers = new HashMap<String, On>();
		HashMap<String, On> oldHandlers = this.states.get(""+st);
		if (oldHandlers != null) {
			handlers.putAll(oldHandlers);
		}
		for (On h : inHandlers) {
			handlers.put(h.event, h);
		}
		this.states.put(""+st, handlers);
	}

	/**
	 * Collects the given On objects into a list, skipping any whose event is null, since _process
	 * returns early on a null event and such a handler could never run.
	 */
	public static ArrayList<On> group(On... args) {
		ArrayList<On> hs = new ArrayList<On>();
		for (On a : args) {
			if (a.event!=null) {
				hs.add(a);
			}
		}
		return hs;
	}
	
	private boolean isTransitingState;
	/**
	 * Sets the transition flag before the exit and entry handlers run, so events they send through
	 * process are queued rather than handled mid-transition.
	 */
	public void enter(Integer toState) {
		isTransitingState = true;
		enter(toState, null);
	}

	public void process(String event) {
		process(event, null);
	}

	@SuppressWarnings("unchecked")
	public void process(String event, ArrayList arguments) {
		_process(event, currentState, arguments);
	}

    @SuppressWarnings("unchecked")
	private void enter(final Integer toState, final ArrayList arguments) {
		// When the == checks find currentState already equal to toState or to finalState, no
		// handlers run and the flag is cleared, but the queue is not flushed.
		if (currentState == toState || currentState == finalState) {
            isTransitingState = false;
            return;
        }
        if (logEnabled) {
			JalverexLog.VILog(tag,  "****************************************************** START");
			JalverexLog.VILog(tag,  "Transitioning from "+currentState+" to "+toState);
			JalverexLog.VILog(tag,  "Transitioning from "+stateTag(currentState)+" to "+stateTag(toState));
			JalverexLog.VILog(tag, "Args "+arguments);
			JalverexLog.VILog(tag,  "****************************************************** END");
		}
		// Exit runs while currentState is still the old state and entry runs after the switch;
		// flushQueue then replays events held during the move against the new state.
		_process(kExit, currentState, arguments);
		currentState = toState;
		_process(kEntry, currentState, arguments);
		isTransitingState = false;
		flushQueue();
	}

	private String stateTag(Integer state) {
		if (state == -1) {
			return "FSMEH_INIT";
		}
		if (stateCallback != null) {
			return stateCallback.nameForState(state);
		}
		return state+"";
	}

	@SuppressWarnings("unchecked")
	private void _process(String event, Integer state, ArrayList arguments) {
		if (event==null) return;
		if (logEnabled) {
			JalverexLog.VILog(tag, "Processing event "+event+" on state "+stateTag(currentState));
			JalverexLog.VILog(tag, "with args "+arguments);
		}
		// Events other than entry and exit that arrive mid-transition go to the front of the queue
		// and are not dispatched now.
		if (isTransitingState && !kEntry.equalsIgnoreCase(event) && !kExit.equalsIgnoreCase(event)) {
			if (logEnabled) {
				JalverexLog.VILog(tag,  "Processing event "+event+" posponed because a state transiting is in progress");
			}
			enqueue(event, arguments,true);
			return;
		}
		if (stateCallback != null) {
			if (kEntry.equals(event)) {
				stateCallback.onStateEntry(state);
			}
			if (kExit.equals(event)) {
				stateCallback.onStateExit(state);
			}
		}
		// Lookup tries the exact event name first, then the "*" handler; a state with no table or
		// no match drops the event.
		HashMap<String, On> handlers = this.states.containsKey(state+"") ? this.states.get(state+"") : null;
		if (handlers != null) {
			On h = handlers.containsKey(event) ? handlers.get(event) : null;
			if (h == null) h = handlers.containsKey(kAny) ? handlers.get(kAny) : null;
			if (h!=null) {
				// Handlers always receive a list, an empty one when none was given.
				h.callback.on(event, arguments!=null?arguments:new ArrayList());
			}
		}
	}

	private class EnqueueableEvent {
		public String event;
		public ArrayList arguments;
		public EnqueueableEvent(String e, ArrayList args) {
			super();
			event = e;
			arguments = args;
		}
	}
	
	private String tag = "FSmeh";
	
	private ArrayList queuedEvents;
	
	/**
	 * Returns a callback that appends the event and its arguments to the queue, letting a handler
	 * table hold an event until a later flushQueue.
	 */
	public On.OnCB enqueue() {
		return new On.OnCB() {
			@SuppressWarnings("unchecked")
			@Override
			public void on(String event, ArrayList args) {
				enqueue(event, args);
			}
		};
	}

	/**
	 * Returns a callback that replays the queue, whatever event triggers it.
	 */
	public On.OnCB flushEvents() {
		return new On.OnCB() {
			@SuppressWarnings("unchecked")
			@Override
			public void on(String event, ArrayList args) {
				flushQueue();
			}
		};
	}

	@SuppressWarnings("unchecked")
	private void enqueue(String event, ArrayList args, boolean onTop) {
		if (queuedEvents==null) queuedEvents = new ArrayList();
		if (logEnabled) {
			JalverexLog.VILog(tag,"<<<< enqueueing "+event+"  "+args);
		}
		EnqueueableEvent ev = new EnqueueableEvent(event, args);
		if (onTop) {
			queuedEvents.add(0, ev);
		} else {
			queuedEvents.add(ev);
		}
	}

	@SuppressWarnings("unchecked")
	public void enqueue(String event, ArrayList args) {
		enqueue(event,args,false);
	}
	
	@SuppressWarnings("unchecked")
	public void flushQueue() {
		if (queuedEvents==null) return;
		
		// Works on a copy and empties the queue first, so events queued while these are processed
		// wait for the next flush.
		ArrayList toProcess = new ArrayList();
		toProcess.addAll(queuedEvents);
		queuedEvents.clear();

		while (toProcess.size()>0) {
			EnqueueableEvent e = (EnqueueableEvent)toProcess.get(0);
			toProcess.remove(0);
			// process
			if (logEnabled) {
				JalverexLog.VILog(tag,">>>> dequeueing "+e.event+"  "+e.arguments);
			}
			// Each replayed event goes through process, so it is queued again if a transition is
			// in progress.
			process(e.event, e.arguments);
		}
	}
}
