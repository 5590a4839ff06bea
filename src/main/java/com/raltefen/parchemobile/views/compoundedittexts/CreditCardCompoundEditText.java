/*
 * A compound edit text for card numbers that shows a card-type logo beside a numeric field.
 * setupViews wires the inherited view fields and background resources before the base setup, then
 * starts at UNKNOWN so the logo is hidden. Callers use updateCardType to derive the type from the
 * typed digits. formatCardNumber and unformatCardNumber rewrite the text through CardMasker, and
 * the base setText keeps the cursor at the end.
 */
package com.raltefen.parchemobile.views.compoundedittexts;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.raltefen.parchemobile.R;
import com.raltefen.parchemobile.helpers.InputValidator;
import com.raltefen.parchemobile.helpers.formatters.CardMasker;
import com.raltefen.parchemobile.models.api.CreditCard;

public class CreditCardCompoundEditText extends BaseCompoundEditText {

    private ImageView cardImageView;

    private CreditCard.CardType cardType;

    @Override
    protected void setupViews() {
        editText                = (EditText) findViewById(R.id.compound_credit_card_edittext);
        errorImage              = findViewById(R.id.compound_credit_card_error_image);
        errorText               = (TextView) findViewById(R.id.compound_credit_card_error_textview);
        editBackground          = findViewById(R.id.compound_credit_card_edit_background);
        errorBackgroundRes      = R.drawable.compound_error_bg;
        normalBackgroundRes     = R.drawable.entry_bg;
        // Must follow the assignments above, because the base setup hides the error using these
        // fields and registers its focus listener on editText.
        super.setupViews();

        cardImageView = (ImageView) findViewById(R.id.compound_credit_card_card_image);
        setInputType(InputType.TYPE_CLASS_NUMBER);
        setCardType(CreditCard.CardType.UNKNOWN);
    }

    public CreditCardCompoundEditText(Context context) {
        super(context);
    }

    public CreditCardCompoundEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CreditCardCompoundEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the card type logo
     */
    public void setCardType(CreditCard.CardType cardType) {
        this.cardType = cardType;
        if (this.cardType == CreditCard.CardType.UNKNOWN) {
            // INVISIBLE hides the logo but keeps its space in the layout.
            cardImageView.setVisibility(INVISIBLE);
        } else {
            cardImageView.setImageResource(CreditCard.resourceIDForCardType(cardType));
            cardImageView.setVisibility(VISIBLE);
        }
    }

    public CreditCard.CardType getCardType() {
        return cardType;
    }

    public String getTrimmedTextWithNoSpaces() {
        String text = getTrimmedText();
        return text != null ? CardMasker.stripSpaces(text) : null;
    }

    public void updateCardType() {
        // The type is recomputed from the current trimmed text on each call rather than tracked as
        // the text changes.
        setCardType(InputValidator.getCardType(getTrimmedText()));
    }

    public void formatCardNumber() {
        setText(CardMasker.formatCardNumber(getTrimmedText()));
    }

    public void unformatCardNumber() {
        setText(getTrimmedTextWithNoSpaces());
    }

}
