/*
 * Runs a full-screen dialog for choosing invitation recipients: a search field filters an
 * InvitationAdapter list, a horizontal RecyclerView strip shows the current picks, and a send
 * button finishes. Selection lives in the isSelected flags of the shared InvitationData list. A
 * toggle from either adapter reaches changeSelectedInvitation, which updates the strip, refreshes
 * the main list and relabels the button. On send, the callback gets either the selected entries or
 * a request for the caller's own message, and then the dialog dismisses itself.
 */
package jp.jalbevia.common.android.plugin.invitation;

import android.app.ActionBar;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.jalbevia.common.android.util.ResourceUtil;

public class InvitationDialog extends Dialog {

    private Context context;

    /**
     * Picks the send button's label while nothing is selected; see
     * getDefaultSendButtonLabelIDName.
     */
    private int invitationType;

    /**
     * The same list is handed to InvitationAdapter, so the selection flags it changes are the ones
     * getSelectedCount and the send list read.
     */
    private List<InvitationData> list;

    /**
     * Only the barColor constructor sets this, and initView then paints the header with barColor.
     */
    private boolean isCustomBarColor = false;
    private int barColor;

    private InvitationDialogCallback callback;

    private Button sendButton;
    private EditText editText;
    private ListView listView;
    private RecyclerView recyclerView;

    private InvitationAdapter invitationAdapter;
    private SelectedInvitationAdapter selectedInvitationAdapter;

    public interface InvitationDialogCallback {
        void onRequestSendDirectMessage(List<InvitationData> list);
        void onRequestSendOwnMessage();
    }

    public InvitationDialog(Context context, int type, List<InvitationData> list, InvitationDialogCallback callback) {
        super(context);
        initVariable(context, type, list, callback);
    }

    public InvitationDialog(Context context, int type, List<InvitationData> list, int barColor, InvitationDialogCallback callback) {
        super(context);
        this.barColor = barColor;
        this.isCustomBarColor = true;
        initVariable(context, type, list, callback);
    }

    private void initVariable(Context context, int type, List<InvitationData> list, InvitationDialogCallback callback) {
        this.context = context;
        invitationType = type;
        this.list = list;
        this.callback = callback;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initialize();
    }

    private void initialize() {
        initLayout();
    }

    private void initLayout() {
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(ResourceUtil.getLayoutID("dialog_invitation"));

        initWindwSize();
        // initView must run before the later steps because they use the views it stores in fields.
        initView();
        initText();
        initButton();
        initAdapter();
        updateView();
    }

    // Dialogを全画面にし、背景を透明にする
    @SuppressWarnings("deprecation")
    private void initWindwSize() {
        // A transparent window background, so only the layout's own backgrounds show.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
    }

    private void initView() {
        sendButton = findViewById(ResourceUtil.getViewID("send_button"));
        editText = findViewById(ResourceUtil.getViewID("search_edit_text"));
        listView = findViewById(ResourceUtil.getViewID("invitation_list_view"));
        recyclerView = findViewById(ResourceUtil.getViewID("selected_ivitation_rexycler_view"));
        // A horizontal layout lets the selected entries scroll sideways in a single strip.
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));

        if (isCustomBarColor) {
            findViewById(ResourceUtil.getViewID("header_title")).setBackgroundColor(barColor);
        }
    }

    private void initText() {
        TextView textView = findViewById(ResourceUtil.getViewID("header_title"));
        textView.setText(ResourceUtil.getStringID("invitation_header_text"));
        editText.setHint(ResourceUtil.getStringID("invitation_search_hint"));

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // INVISIBLE hides the clear icon while keeping its space, so the field's layout
                // does not shift as typing starts.
                findViewById(ResourceUtil.getViewID("search_delete_image_view")).setVisibility(s.length() == 0 ? View.INVISIBLE : View.VISIBLE);
                // invitationAdapter is only assigned later, in initAdapter, but this watcher runs
                // only on edits made after onCreate has finished.
                invitationAdapter.setSearchText(s.toString());
            }
        });
    }

    private String getDefaultSendButtonLabelIDName() {
        String id;
        // Types 0 and 1 each have their own label resource, and any other value falls back to the
        // default name.
        switch (invitationType) {
            case 0:
                id = "invitation_twite";
                break;
            case 1:
                id = "invitation_facebook_wall";
                break;
            default:
                id = "invitation_send_default";
                break;
        }
        return id;
    }

    private void initButton() {
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendMessage();
            }
        });

        findViewById(ResourceUtil.getViewID("search_delete_image_view")).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the text fires afterTextChanged, which hides this icon and resets the
                // list filter.
                editText.setText("");
            }
        });
    }

    /**
     * With no entry selected the caller is asked to send its own message; otherwise it gets the
     * selected entries. The dialog closes in both cases.
     */
    private void sendMessage() {
        if (getSelectedCount() == 0) {
            callback.onRequestSendOwnMessage();
        } else {
            callback.onRequestSendDirectMessage(getSendDirectMessageInvitationDataList());
        }
        dismiss();
    }

    /**
     * Builds a new list on each call, keeping the entries' original order.
     */
    private List<InvitationData> getSendDirectMessageInvitationDataList() {
        List<InvitationData> tempList = new ArrayList<>();
        for (InvitationData data : list) {
            if (data.isSelected()) {
                tempList.add(data);
            }
        }

        return tempList;
    }

    private void initAdapter() {
        initInvitationAdapter();
        initSelectedInvitationAdapter();
    }

    private void initInvitationAdapter() {
        invitationAdapter = new InvitationAdapter(context, ResourceUtil.getLayoutID("list_invitation"), list, new InvitationAdapter.InvitationAdapterCallback() {
            @Override
            public void onClickView(InvitationData data) {
                changeSelectedInvitation(data);
            }
        });
        listView.setAdapter(invitationAdapter);
    }

    /**
     * Shared path for toggles from either adapter, called after the entry's flag has already
     * flipped. The strip adds or removes the entry by that flag, the main list refreshes so its
     * checkbox matches after a deselect from the strip, and the button and strip are updated.
     */
    private void changeSelectedInvitation(InvitationData data) {
        selectedInvitationAdapter.changeSelectedInvitation(data);
        invitationAdapter.notifyDataSetChanged();
        updateView();
    }

    private void updateView() {
        int count = getSelectedCount();
        // For example, 3 selected entries format "invitaion_send" with 3, while 0 selected shows
        // the type's default label.
        String text = count == 0 ? ResourceUtil.getString(getDefaultSendButtonLabelIDName()) : context.getString(ResourceUtil.getStringID("invitaion_send"), count);
        sendButton.setText(text);
        recyclerView.setVisibility(count == 0 ? View.GONE : View.VISIBLE);
    }

    private void initSelectedInvitationAdapter() {
        // The strip owns a separate list. It starts with the items already selected and then
        // changes only through changeSelectedInvitation.
        selectedInvitationAdapter = new SelectedInvitationAdapter(context, ResourceUtil.getLayoutID("list_selected_invitation"), getSendDirectMessageInvitationDataList(), new SelectedInvitationAdapter.SelectedInvitationAdapterCallback() {
            @Override
            public void onClickView(InvitationData data) {
                changeSelectedInvitation(data);
            }
        });
        recyclerView.setAdapter(selectedInvitationAdapter);
    }

    /**
     * Counts over the whole list, so selected entries hidden by the search filter still count.
     */
    private int getSelectedCount() {
        int count = 0;
        for (InvitationData data : list) {
            if (data.isSelected()) {
                count++;
            }
        }
        return count;
    }
}
