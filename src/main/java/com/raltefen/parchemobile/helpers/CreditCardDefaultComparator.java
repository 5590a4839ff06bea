package com.raltefen.parchemobile.helpers;

import com.raltefen.parchemobile.models.api.CreditCard;

import java.util.Comparator;

/**
 * Raw Comparator: both arguments must be CreditCard or a ClassCastException is thrown. Sorting
 * with it puts default cards first.
 */
public class CreditCardDefaultComparator implements Comparator {

  @Override
  public int compare(Object o1, Object o2) {
    return compareByDefault((CreditCard) o1, (CreditCard) o2);
  }

  /***
   * Custom comparator to sort a credit card by its is_default attribute
   *
   * @param card1 {@link CreditCard}
   * @param card2 {@link CreditCard}
   *
   * @return -1 if only card1 is the default, 1 if only card2 is, otherwise 0
   */
  public int compareByDefault(CreditCard card1, CreditCard card2) {
    if (card1.is_default == card2.is_default) {
      return 0;
    }

    // Reached only when the flags differ.
    return card1.is_default ? -1 : 1;
  }
}
