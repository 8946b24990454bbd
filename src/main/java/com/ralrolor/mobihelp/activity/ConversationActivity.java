/*
 * Shows one support conversation's notes and lets the user reply, attach an image, or answer a
 * close confirmation. A loader keyed by the ticket id supplies the notes, the seen ids and the
 * ticket. The activity copies them into lists it shares with the adapter, then picks which of
 * three bottom groups to show from the ticket status. Replies, close and refresh requests go out
 * through RequestSender. While resumed, a CountDownTimer sends refresh requests, and each finished
 * load sends one more. The noClicked flag survives recreation; once set, it stops status updates
 * from re-showing the close prompt and stops onResume from restarting the timer.
 */
package com.ralrolor.mobihelp.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import androidx.loader.app.LoaderManager;
import androidx.core.app.NavUtils;
import androidx.loader.content.Loader;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.ralrolor.mobihelp.R;
import com.ralrolor.mobihelp.adapter.NoteAdapter;
import com.ralrolor.mobihelp.loader.ConversationLoader;
import com.ralrolor.mobihelp.model.Ticket;
import com.ralrolor.mobihelp.service.RequestSender;
import com.ralrolor.mobihelp.service.request.NoteRequest;
import com.ralrolor.mobihelp.service.request.RefreshRequest;
import com.ralrolor.mobihelp.util.FileUtil;
import com.ralrolor.mobihelp.util.MobihelpPrefs;
import com.ralrolor.mobihelp.util.ScreenHelper;
import com.ralrolor.mobihelp.util.SessionHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConversationActivity extends ServiceResultActivity
        implements LoaderManager.LoaderCallbacks {

    private static final int MAX_TITLE_LENGTH = 80;
    /**
     * Total lifetime of one timer run, 300000 ms. onFinish does nothing, so polling stops after
     * five minutes until the next onResume starts a new run.
     */
    private final long REFRESH_TIMEOUT_MS = 5 * 60 * 1000;
    /**
     * Tick interval of 14000 ms; each tick sends one refresh request, so a run polls about every
     * 14 s.
     */
    private final long FAST_REFRESH_INTERVAL_MS = 7 * 2 * 1000;
    
    /**
     * Comes from the "ticket_id" extra and stays null when the extras are incomplete. It is used
     * as-is in every request and in the loader arguments.
     */
    String ticketId;
    /**
     * Set by the close "No" button and saved under "onNoClicked" so a recreated activity keeps the
     * user's choice.
     */
    boolean noClicked;
    private String ticketDescription;
    private ListView conversationList;
    EditText replyText;
    private View replyGroup, startNewGroup, closeConfirmationGroup;
    private ImageView sendImageView, attachImageView;
    private Button closeYesButton, closeNoButton, newConversationButton;
    private SessionHelper sessionHelper;
    private NoteAdapter adapter;
    /**
     * This and conversations are the same instances handed to NoteAdapter, so they are cleared and
     * refilled in place, never reassigned, or the adapter would keep showing old data.
     */
    private Set seenIds = new HashSet<>();
    private List conversations = new ArrayList<>();

    private Ticket currentTicket;

    private MobihelpPrefs prefs;

    private String currentStatus;

    private CountDownTimer refreshTimer;

    View.OnClickListener attachClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Request code 1 is the value onActivityResult checks to handle the picked image.
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            startActivityForResult(intent, 1);
        }
    };

    View.OnClickListener sendClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (!validateReply()) {
                return;
            }
            setSupportProgressBarIndeterminateVisibility(true);
            NoteRequest commentReq = new NoteRequest();
            commentReq.setTicketId(ticketId);
            commentReq.setBody(replyText.getText().toString());
            // Unlike the close and refresh requests, this send passes the class name as a third
            // argument.
            RequestSender.send(ConversationActivity.this, commentReq, ConversationActivity.this.getClass().getName());
        }
    };

    View.OnClickListener closeYesClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            setSupportProgressBarIndeterminateVisibility(true);
            NoteRequest closeReq = new NoteRequest();
            closeReq.setTicketId(ticketId);
            closeReq.setClose(true);
            // The view switches to the start-new group right away, without waiting for the close
            // request's result.
            RequestSender.send(ConversationActivity.this, closeReq);
            startNewGroup.setVisibility(View.VISIBLE);
            closeConfirmationGroup.setVisibility(View.GONE);
        }

    };

    View.OnClickListener closeNoClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Keeps later loads from calling updateViewState and keeps onResume from restarting
            // polling. The timer already running is not cancelled here.
            noClicked = true;
            replyGroup.setVisibility(View.VISIBLE);
            closeConfirmationGroup.setVisibility(View.GONE);
        }
    };

    View.OnClickListener newConversationClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Intent i = new Intent(ConversationActivity.this,
                    CreateConversationActivity.class);
            startActivity(i);
        }
    };

    @Override
    protected void onServiceResult(Context context, Intent intent) {
        // Results arrive for the action listed in getResultActions and are read as a NoteRequest;
        // a result of -1 opens the account-suspended screen.
        NoteRequest response = (NoteRequest) intent.getExtras().getParcelable("MobihelpServiceResult");
        if(response.getResult() == -1){
            ScreenHelper.showAccountSuspended(this);
        }
    }

    private void startRefreshTimer(long frequency) {
        // Cancelling first ensures at most one timer ever sends refresh requests.
        cancelRefreshTimer();
        refreshTimer = new CountDownTimer(REFRESH_TIMEOUT_MS, frequency) {

            public void onTick(long millisUntilFinished) {
                requestConversations();
            }

            public void onFinish() {

            }

        };
        refreshTimer.start();
    }


    private void restoreState(Bundle savedInstanceState) {
        // A fresh start, or a saved bundle without the key, resets the flag to false.
        if(savedInstanceState != null && savedInstanceState.containsKey("onNoClicked")) {
            noClicked = savedInstanceState.getBoolean("onNoClicked");
        } else {
            noClicked = false;
        }
    }

    private void updateViewState(String status) {
        // Exactly one group is visible: status "4" shows the close confirmation, "5" shows the
        // start-new group, and any other value shows the reply box.
        if (status.equals("4")) {
            replyGroup.setVisibility(View.GONE);
            closeConfirmationGroup.setVisibility(View.VISIBLE);
            startNewGroup.setVisibility(View.GONE);
        } else if (status.equals("5")) {
            replyGroup.setVisibility(View.GONE);
            closeConfirmationGroup.setVisibility(View.GONE);
            startNewGroup.setVisibility(View.VISIBLE);
        } else {
            replyGroup.setVisibility(View.VISIBLE);
            closeConfirmationGroup.setVisibility(View.GONE);
            startNewGroup.setVisibility(View.GONE);
        }
    }

    public void onConversationsLoaded(
            Loader loader,
            List data) {
        
        // Refills the shared lists in place; notifyDataSetChanged then redraws the adapter from
        // them.
        conversations.clear();
        conversations.addAll(data);

        seenIds.clear();
        if(loader instanceof ConversationLoader) {
            seenIds.addAll(((ConversationLoader)loader).getSeenIds());
        }
            
        adapter.notifyDataSetChanged();
        
        // Every completed load sends another refresh request, on top of the timer ticks.
        requestConversations();
        
        if(loader instanceof ConversationLoader) {
            currentTicket = ((ConversationLoader)loader).getTicket();
            currentStatus = currentTicket.getStatus();
            // After the user has pressed "No", the reply box stays visible even if the status is
            // "4" again.
            if(!noClicked) {
                updateViewState(currentStatus);
            }
        }
    }

    final boolean validateReply() {
        boolean result = true;
        // Whitespace-only text fails like empty text, because of trim. A null replyText passes
        // validation.
        if (replyText != null && replyText.getText().toString().trim().isEmpty()) {
            replyText.setError(getResources().getString(R.string.mobihelp_error_note_text_empty));
            result = false;
        }
        return result;
    }
    
    @Override
    protected String[] getResultActions() {
        return new String[] {"com.ralrolor.mobihelp.actions.AccountSuspensionResponseAction"};
    }

    void requestConversations() {
        RefreshRequest refreshReq = new RefreshRequest();
        refreshReq.setTicketId(ticketId);
        RequestSender.send(ConversationActivity.this, refreshReq);
    }

    final void cancelRefreshTimer() {
        if(refreshTimer != null) {
            refreshTimer.cancel();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnedIntent) {
        // Only request code 1 is handled. The result from AttachmentHandlerActivity (code 111)
        // falls through without action.
        super.onActivityResult(requestCode, resultCode, returnedIntent);
        if (requestCode == 1) {
            // The picker's Uri is forwarded only if FileUtil accepts it; the attachment activity
            // receives it as a string extra together with the ticket id.
            if (resultCode == RESULT_OK && returnedIntent != null) {
                Uri result = returnedIntent.getData();
                if (FileUtil.isAttachable(result)) {
                    Intent intent = new Intent(ConversationActivity.this,
                            AttachmentHandlerActivity.class);
                    intent.putExtra("EXTRA_FILE_URI", result.toString());
                    intent.putExtra("ticket_id", ticketId);
                    startActivityForResult(intent, 111);
                    return;
                }
            } else if (resultCode == RESULT_CANCELED) {
                // A cancel returns quietly. An OK with no data, an unaccepted Uri, or any other
                // result code reaches the toast.
                return;
            }
            Toast.makeText(ConversationActivity.this,
                    getString(R.string.mobihelp_error_invalid_image),
                    Toast.LENGTH_LONG).show();
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restored before onResume runs, so the saved flag decides whether polling starts.
        restoreState(savedInstanceState);

        // prefs must be set before initViews, which reads prefs.isAttachmentDisabled.
        prefs = new MobihelpPrefs(this);
        if(prefs.isAccountSuspended()){
                        ScreenHelper.showAccountSuspended(this);
            finish();
        }

        setContentView(R.layout.mobihelp_activity_conversation);
        ScreenHelper.setupActionBar(this, 0);
        ScreenHelper.cancelReplyNotification(this);
        
        initViews();

        Intent i = getIntent();
        // All three extras must be present before the id and description are read. Otherwise the
        // id stays null and the description is empty, so the title is empty.
        if (i.hasExtra("ticket_id") && i.hasExtra("ticket_desc") && i.hasExtra("tickt_time")) {
            ticketId = i.getStringExtra("ticket_id");
            ticketDescription = i.getStringExtra("ticket_desc");
        } else {
            ticketDescription = "";
            Log.d("MOBIHELP", "TicketID " + ticketId + " Received for Processing without necessary Info");
        }
        sessionHelper = new SessionHelper();
        adapter = new NoteAdapter(ConversationActivity.this,
                conversations, sessionHelper, seenIds);
        conversationList.setAdapter(adapter);
        conversationList.setDivider(null);
        conversationList.setDividerHeight(10);
        Bundle args = new Bundle();
        args.putString("ticket_id", ticketId);
        // Loader id 1 gets the ticket id through args; onCreateLoader reads it back from there.
        getSupportLoaderManager().initLoader(1, args, this);
        
        // Truncates the title to 80 characters: a 120-character description keeps its first 80,
        // and a 30-character one is kept whole.
        String title = ticketDescription.substring(0, ticketDescription.length()
                        <= MAX_TITLE_LENGTH ? ticketDescription.length() : MAX_TITLE_LENGTH);
        getSupportActionBar().setTitle(title);
    }

    @Override
    public Loader onCreateLoader(
            int id, Bundle args) {
        // Cleared so no ticket from an earlier loader is kept while the new one loads.
        currentTicket = null;
        return new ConversationLoader(this,
                args.getString("ticket_id"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (sessionHelper != null) {
            sessionHelper.release();
        }
    }

    private void initViews() {

        // Must run after setContentView, or the findViewById lookups return nothing to bind.
        conversationList = ((ListView) findViewById(android.R.id.list));
        replyText = ((EditText) findViewById(R.id.mobihelp_conversation_reply_text));
        replyGroup = ((LinearLayout) findViewById(R.id.mobihelp_conversation_reply_group));
        startNewGroup = ((LinearLayout) findViewById(R.id.mobihelp_start_new_conversation_group));
        closeConfirmationGroup = ((LinearLayout) findViewById(R.id.mobihelp_conversation_close_confirmation_group));
        attachImageView = ((ImageView) findViewById(R.id.mobihelp_conversation_attach_image));
        sendImageView = ((ImageView) findViewById(R.id.mobihelp_conversation_send_image_view));
        closeYesButton = ((Button) findViewById(R.id.mobihelp_conversation_close_yes));
        closeNoButton = ((Button) findViewById(R.id.mobihelp_conversation_close_no));
        newConversationButton = ((Button) findViewById(R.id.mobihelp_conversation_new));

        replyText.setBackgroundResource(0);
        attachImageView.setOnClickListener(attachClickListener);
        sendImageView.setOnClickListener(sendClickListener);
        closeYesButton.setOnClickListener(closeYesClickListener);
        closeNoButton.setOnClickListener(closeNoClickListener);
        newConversationButton.setOnClickListener(newConversationClickListener);

        // Starts with only the reply group visible until the first load applies the ticket status.
        replyGroup.setVisibility(View.VISIBLE);
        startNewGroup.setVisibility(View.GONE);
        closeConfirmationGroup.setVisibility(View.GONE);

        if (prefs.isAttachmentDisabled()) {
            attachImageView.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            handled = true;
            // Without a declared parent activity this behaves like Back; otherwise it navigates up
            // within the same task. Other menu items go to the superclass.
            if (NavUtils.getParentActivityName(ConversationActivity.this) == null) {
                super.onBackPressed();
            } else {
                NavUtils.navigateUpFromSameTask(ConversationActivity.this);
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the activity is not in the foreground; onResume starts a new
        // five-minute run.
        cancelRefreshTimer();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        if(!noClicked) {
            startRefreshTimer(FAST_REFRESH_INTERVAL_MS);
        }
    }

    @Override
    public void onLoadFinished(
            Loader loader,
            Object data) {
        // The raw loader callbacks are narrowed to a List here.
        onConversationsLoaded(loader, (List) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the shared lists so the adapter shows no rows from the released data.
        currentTicket = null;
        conversations.clear();
        seenIds.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Written before calling the superclass; restoreState reads it back in onCreate.
        outState.putBoolean("onNoClicked", noClicked);
        super.onSaveInstanceState(outState);
    }
}
