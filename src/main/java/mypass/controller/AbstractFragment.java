/*
 * Declares the account-loading and filtering hooks that each concrete fragment must implement.
 */
package mypass.controller;

import androidx.fragment.app.Fragment;

/**
 * Public class use with Fragments
 *
 */
public abstract class AbstractFragment extends Fragment {

    public abstract void getAccounts();

    public abstract void filterAccountsBy(CharSequence text);

}
