/*
 * Builds a BreachUserProfile from breach alerts by wrapping each one in a BreachAlertInfo and
 * appending it to the builder list that matches its user-information type. Each append goes
 * through plus, which returns a new list that is set back on the builder. As a result, alerts keep
 * their input order within each list.
 */
package com.peltara.identityprotectionhostedcore.breach;

import com.peltara.identityprotectionhostedcore.internal.breach.AlertInfo;
import com.peltara.identityprotectionhostedcore.userinformation.UserInformationType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class BreachUserProfileFactory {

  /**
   * A null or empty list returns a profile built from a builder with nothing set. Each alert goes
   * to the list of its asset's type; an alert without a type is left out.
   */
  public static final BreachUserProfile toUserProfile(List<AlertInfo> alertInfo) {
    BreachUserProfile.Builder data = new BreachUserProfile.Builder();
    if (alertInfo != null ) {
        Iterator<AlertInfo> iterator = alertInfo.iterator();
        while (iterator.hasNext()) {
            AlertInfo info = iterator.next();
            // A missing data object and a missing type both give null here, and the check below
            // skips either case.
            UserInformationType type = info.getUserInfoData() == null ? null : info.getUserInfoData().getUserInfoType();
            if (type == null) {
                continue;
            }
            BreachAlertInfo item = new BreachAlertInfo(info);
            // Example: alerts typed EmailAddress, PhoneNumber, EmailAddress yield two email
            // entries in that order and one phone entry.
            switch (type) {
                case EmailAddress: data.setEmailAddresses(plus(data.getEmailAddresses(), item)); break;
                case PhoneNumber: data.setPhoneNumbers(plus(data.getPhoneNumbers(), item)); break;
                case MedicalInfo: data.setMedicalIds(plus(data.getMedicalIds(), item)); break;
                case NationalInfo: data.setNationalIds(plus(data.getNationalIds(), item)); break;
                case DriversLicense: data.setDriversLicenses(plus(data.getDriversLicenses(), item)); break;
                case BankInfo: data.setBankAccounts(plus(data.getBankAccounts(), item)); break;
                case CreditCard: data.setCreditCards(plus(data.getCreditCards(), item)); break;
                case Username: data.setUserAccounts(plus(data.getUserAccounts(), item)); break;
                case PassportInfo: data.setPassportAccounts(plus(data.getPassportAccounts(), item)); break;
                case SocialMediaInfo: data.setSocialMediaAccounts(plus(data.getSocialMediaAccounts(), item)); break;
                // Any other type is dropped, even though its BreachAlertInfo was already built.
                default: break;
            }
        }
    }
    return data.build();
  }

  /**
   * Copies before adding, so the builder's current list is never changed in place; the getter must
   * not return null, because copying null throws NullPointerException.
   */
  private static List<BreachAlertInfo> plus(List<BreachAlertInfo> list, BreachAlertInfo item) {
    List<BreachAlertInfo> copy = new ArrayList<>(list);
    copy.add(item);
    return copy;
  }
}
