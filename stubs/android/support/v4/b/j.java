/*
 * Stand-in for a support Fragment whose names the release build shrank to android.support.v4.b.j;
 * no registry serves that name. It has only the members PageFragment uses and hands them on to
 * support-v4 r7's Fragment: g(Bundle) = setArguments, g() = getArguments, a(Bundle) = onCreate,
 * a(LayoutInflater, ViewGroup, Bundle) = onCreateView, h() = getActivity.
 */
package android.support.v4.b;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class j extends Fragment {

    public void g(Bundle args) {
        setArguments(args);
    }

    public Bundle g() {
        return getArguments();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        a(savedInstanceState);
    }

    public void a(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public FragmentActivity h() {
        return getActivity();
    }
}
