package com.ralrolor.mobihelp.loader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.loader.content.AsyncTaskLoader;

import com.ralrolor.mobihelp.model.Note;
import com.ralrolor.mobihelp.model.Ticket;
import com.ralrolor.mobihelp.service.TicketStore;

import java.util.List;
import java.util.Set;

/**
 * Stand-in for the help-desk SDK's conversation loader: loads one ticket and its notes from the
 * tickets kept on this device, and loads again whenever they change.
 */
public class ConversationLoader extends AsyncTaskLoader<List<Note>> implements TicketStore.Listener {

	private final String mTicketId;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private volatile Ticket mTicket;
	private volatile Set<String> mSeenIds;
	private List<Note> mNotes;

	public ConversationLoader(Context context, String ticketId) {
		super(context);
		mTicketId = ticketId;
	}

	@Override
	public List<Note> loadInBackground() {
		TicketStore store = TicketStore.get(getContext());
		mTicket = store.getTicket(mTicketId);
		mSeenIds = store.takeSeenIds(mTicketId);
		return store.getNotes(mTicketId);
	}

	/** The ticket of the last load. */
	public Ticket getTicket() {
		return mTicket;
	}

	/** The notes already read before the last load. */
	public Set<String> getSeenIds() {
		return mSeenIds;
	}

	@Override
	public void deliverResult(List<Note> data) {
		mNotes = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		TicketStore.get(getContext()).addListener(this);
		if (mNotes != null) {
			deliverResult(mNotes);
		}
		if (takeContentChanged() || mNotes == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	protected void onReset() {
		onStopLoading();
		TicketStore.get(getContext()).removeListener(this);
		mNotes = null;
	}

	@Override
	public void onTicketsChanged() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				onContentChanged();
			}
		});
	}
}
