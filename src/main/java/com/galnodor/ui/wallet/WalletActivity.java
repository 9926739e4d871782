/*
 * onCreate builds the method rows once from METHODS, unless the intent flags a debt payment; in
 * that case the methods section is hidden and only cards are offered. onResume rebuilds the card
 * list from the Room card table each time. Both lists are filled through addRow, which inflates
 * item_wallet_row into the given container. The payingDebt flag read in onCreate later decides, in
 * onCardPicked, whether a tapped card is returned to the caller or opened for viewing.
 */
package com.galnodor.ui.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.DrawableRes;

import com.galnodor.base.activity.BaseActivity;
import com.galnodor.data.db.AppRoomDatabase;
import com.galnodor.data.db.models.Card;
import com.galnodor.domain.CardBrand;
import com.galnodor.models.PaymentMethods;
import com.galnodor.passageiro.debug.R;

import java.util.List;

/**
 * The payment methods and the saved cards. Picking a method stores it in the session and returns
 * {@link #EXTRA_PAYMENT_CHANGE}; while a debt is paid ({@link #EXTRA_PAYMENT_PENDENT}) picking a
 * card returns its id in {@link #EXTRA_CARD_ID}; otherwise a card opens CardViewActivity.
 */
public class WalletActivity extends BaseActivity {

    public static final String EXTRA_PAYMENT_PENDENT = "payment_pendent";
    public static final String EXTRA_PAYMENT_CHANGE = "PAYMENT_CHANGE";
    public static final String EXTRA_CARD_ID = "card_id";

    /** The methods offered, in the order shown. */
    private static final String[] METHODS = {
            PaymentMethods.CASH, PaymentMethods.CREDIT_CARD, PaymentMethods.PIX, PaymentMethods.CARD_MACHINE
    };

    /**
     * Read once from the intent in onCreate; it is false when the extra is absent.
     */
    private boolean payingDebt;
    private LinearLayout cardsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        setToolbarTitle(R.string.request_wallet_title);
        payingDebt = getIntent().getBooleanExtra(EXTRA_PAYMENT_PENDENT, false);
        cardsList = findViewById(R.id.request_wallet_cards);

        if (payingDebt) {
            // Only a card pays a debt.
            findViewById(R.id.request_wallet_methods_title).setVisibility(View.GONE);
            findViewById(R.id.request_wallet_methods).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.request_wallet_cards_title)).setText(R.string.request_wallet_pick_card);
        } else {
            LinearLayout methodsList = findViewById(R.id.request_wallet_methods);
            for (String methodId : METHODS) {
                View row = addRow(methodsList, PaymentMethods.Labels.labelFor(methodId), PaymentMethods.getIconRes(methodId));
                // Each lambda captures its own methodId from the loop, so each row stores its own
                // method.
                row.setOnClickListener(v -> onMethodPicked(methodId));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on every resume: CardViewActivity may have deleted a card.
        showCards(AppRoomDatabase.getInstance(this).cardDao().getAll());
    }

    private void showCards(List<Card> cards) {
        // Clearing first stops rows from piling up, since this runs on every resume.
        cardsList.removeAllViews();
        // The empty-state view shows only when the table holds no cards.
        findViewById(R.id.request_wallet_no_cards).setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
        for (Card card : cards) {
            // The brand comes from the first four digits and may be null, which the lines below
            // handle.
            CardBrand brand = CardBrand.fromFirstDigits(card.getFourFirstDigits());
            // A label of 0 skips addRow's text. Any brand other than VISA, including null, gets
            // the icon_master drawable.
            View row = addRow(cardsList, 0, brand == CardBrand.VISA ? R.drawable.icon_visa : R.drawable.icon_master);
            // A null brand leaves the brand part of the label empty.
            String brandName = brand != null ? brand.name() : "";
            ((TextView) row.findViewById(R.id.request_wallet_row_label))
                    .setText(getString(R.string.request_wallet_card_label, brandName, card.getFourLastDigits()));
            row.setOnClickListener(v -> onCardPicked(card));
        }
    }

    private View addRow(ViewGroup parent, int label, @DrawableRes int icon) {
        View row = LayoutInflater.from(this).inflate(R.layout.item_wallet_row, parent, false);
        // A label of 0 means no string resource, so the caller sets the text itself.
        if (label != 0) {
            ((TextView) row.findViewById(R.id.request_wallet_row_label)).setText(label);
        }
        ((ImageView) row.findViewById(R.id.request_wallet_row_icon)).setImageResource(icon);
        // The row is attached here, so callers only add text and listeners.
        parent.addView(row);
        return row;
    }

    private void onMethodPicked(String methodId) {
        // The method is stored in the session before finishing; the result extra only signals that
        // it changed.
        getApp().getSession().setPaymentMethodId(methodId);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_PAYMENT_CHANGE, true));
        finish();
    }

    private void onCardPicked(Card card) {
        if (payingDebt) {
            // Only the card id goes back, and the screen closes.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_CARD_ID, card.getId()));
            finish();
        } else {
            // The card opens without a result; this screen stays and reloads its cards on resume.
            Intent intent = new Intent(this, CardViewActivity.class);
            intent.putExtra(CardViewActivity.EXTRA_CARD, card);
            startActivity(intent);
        }
    }
}
