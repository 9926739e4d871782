/*
 * Shows one saved payment card and lets the user make it the default or delete it. Both actions
 * keep the local Room table and the USER_CARDS array on the server user in step. The card arrives
 * as a Serializable extra. Each action changes the local rows first, then fetches the user by
 * userObjectId and saves a new array. When deleting, a failed fetch, JSON step or save reinserts
 * the local row through restoreCard. A successful server save finishes the activity.
 */
package com.galnodor.ui.wallet;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.google.gson.Gson;
import com.galnodor.common.ParseKeys;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.dao.CardDao;
import com.galnodor.data.db.models.Card;
import com.galnodor.passageiro.debug.R;
import com.galnodor.base.activity.BaseActivity;
import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseObject;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CardViewActivity extends BaseActivity {

    String userObjectId;
    /**
     * This is the intent key under which callers must put a Serializable Card, which onCreate
     * casts back.
     */
    public static String EXTRA_CARD = "card";

    private CardDao cardDao;

    private Card card;
    private ProgressDialog progressDialog;

    /**
     * Rebuilds the array without the entries whose "id" equals this card's id, then saves it.
     * Example: ids 3, 7 and 9 with card 7 leave 3 and 9. An entry without an int "id" throws
     * JSONException.
     */
    private void removeCardFromUser(ParseObject user, ParseException e) {
        if (e == null) {
            try {
                JSONArray cards = user.getJSONArray(ParseKeys.USER_CARDS);
                JSONArray remainingCards = new JSONArray();
                for (int i = 0; i < cards.length(); i ++) {
                    if (cards.getJSONObject(i).getInt("id") != card.getId()) {
                        remainingCards.put(cards.get(i));
                    }
                }
                user.put(ParseKeys.USER_CARDS, remainingCards);
                user.saveInBackground(this::onCardSaved);
            } catch (JSONException ex) {
                // The local row was already deleted in deleteCard: it is put back, the dialog is
                // closed and the activity stays open.
                progressDialog.dismiss();
                ex.printStackTrace();
                restoreCard();
            }
        } else {
            progressDialog.dismiss();
            e.printStackTrace();
            restoreCard();
        }
    }

    /** The server still holds the card: it goes back into the local list and the user is told. */
    private void restoreCard() {
        cardDao.insert(card);
        Toast.makeText(this, R.string.card_view_error_saving, Toast.LENGTH_LONG).show();
    }

    /**
     * Success closes the activity, while failure reinserts the local row and keeps the screen
     * open. The progress dialog is dismissed in both cases.
     */
    private void onCardSaved(ParseException e) {
        if (e == null) {
            finish();
        } else {
            e.printStackTrace();
            restoreCard();
        }
        progressDialog.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_card_view);
        // Without extras nothing is bound and the fields stay null, and the activity closes after
        // the toast.
        if (getIntent().getExtras() == null) {
            Toast.makeText(this, R.string.card_view_erro_getting_card_info, Toast.LENGTH_LONG).show();
            finish();
        } else {
            userObjectId = getApp().getSession().getUserObjectId();
            cardDao = AppRoomDatabase.getInstance(this).cardDao();
            card = (Card) getIntent().getExtras().getSerializable(CardViewActivity.EXTRA_CARD);
            bindCardViews();
        }
    }

    private void bindCardViews() {
        super.setToolbarTitle(R.string.card_view_card_title);
        super.enableBackButton();
        CheckBox cbDefault = findViewById(R.id.checkboxUsarSempre);

        // The string resource formats the last four digits into the masked number text.
        String fourNumbersToShow = getString(R.string.card_view_hide_numbers, card.getFourLastDigits());

        ((TextView) findViewById(R.id.cardFinalNumber)).setText(fourNumbersToShow);
        ((TextView) findViewById(R.id.cardTitleOwnerName)).setText(card.getOwnerName());
        ((TextView) findViewById(R.id.cardDueDate)).setText(card.getDueDate());
        // A card that is already the default has no checkbox, so it cannot be unset from this
        // screen.
        if (card.isDefault()) {
            cbDefault.setVisibility(View.GONE);
        } else {
            cbDefault.setOnClickListener(this::onDefaultToggled);
        }
        findViewById(R.id.btnExcluirCartao).setOnClickListener(this::onDeleteClicked);
    }

    private void onDefaultToggled(View view) {
        Boolean checked = ((CheckBox) view).isChecked();
        // clearDefault runs in both branches, and when the box is checked, setDefault then
        // receives this card's id. These local writes happen on the calling thread before the sync
        // starts.
        if (checked) {
            cardDao.clearDefault();
            cardDao.setDefault(card.getId());
        } else {
            cardDao.clearDefault();
        }
        // The card list is read on a separate thread, and the fetch of the user starts from there.
        new Thread() {
            public void run() {
                List<Card> cards = cardDao.getAll();
                ParseObject.createWithoutData(ParseKeys.CLASS_USER, userObjectId)
                    .fetchInBackground((GetCallback<ParseObject>) (user, e) -> saveCardsToUser(cards, user, e));
            }
            private void saveCardsToUser(List<Card> cards, ParseObject user, ParseException e) {
                if (e == null) {
                    Gson gson = new Gson();
                    // Gson serializes the whole local list, including the new default flags, and
                    // it is reparsed as a JSONArray. The server array is therefore replaced rather
                    // than edited.
                    String cardsText = gson.toJson(cards);
                    try {
                        JSONArray array = new JSONArray(cardsText);
                        user.put(ParseKeys.USER_CARDS, array);
                        // finishOrPrintError belongs to the thread object, but its finish call
                        // reaches the activity.
                        user.saveInBackground(this::finishOrPrintError);
                    } catch (JSONException jsonException) {
                        jsonException.printStackTrace();
                    }
                } else {
                    e.printStackTrace();
                    Toast.makeText(CardViewActivity.this, R.string.card_view_error_saving, Toast.LENGTH_LONG).show();
                }
            }
            private void finishOrPrintError(ParseException e) {
                if (e == null) {
                    finish();
                } else {
                    e.printStackTrace();
                    Toast.makeText(CardViewActivity.this, R.string.card_view_error_saving, Toast.LENGTH_LONG).show();
                }
            }
        }.start();
    }

    private void onDeleteClicked(View view) {
        showDeleteConfirmation();
    }

    private void showDeleteConfirmation() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.card_view_delete_card_message)
            .setTitle(R.string.card_view_dialog_confirm_card_title);
        builder.setPositiveButton(R.string.card_view_bt_ok, (dialog, which) -> onDeleteConfirmed(dialog, which));
        // The negative button has no action, and the dialog closes by itself.
        builder.setNegativeButton(R.string.card_view_bt_cancel, (dialog, which) -> {});
        builder.create().show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteCard();
    }

    private void deleteCard() {
        // The dialog is indeterminate and not cancelable, so the user waits until
        // removeCardFromUser or onCardSaved dismisses it.
        progressDialog = ProgressDialog.show(
            this,
            getString(R.string.card_view_wait_ellipsis),
            getString(R.string.card_view_erasing_card),
            true,
            false
        );
        // The local row is deleted before the server is asked, which is why the failure branches
        // below call restoreCard.
        cardDao.delete(card);
        ParseObject.createWithoutData(ParseKeys.CLASS_USER, userObjectId)
            .fetchInBackground((GetCallback<ParseObject>) (user, e) -> removeCardFromUser(user, e));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Respond to the action bar's Up/Home button
        if (item.getItemId() == android.R.id.home) {
            // Up closes the screen, and the item is still passed on to the superclass.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
}
