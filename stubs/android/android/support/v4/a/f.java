/*
 * Stand-in for the support library's short-named Fragment: each short hook and call hands on to
 * support-v4's android.support.v4.app.Fragment.
 */
package android.support.v4.a;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

public class f extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return a(inflater, container, savedInstanceState);
    }

    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        d(savedInstanceState);
    }

    public void d(Bundle savedInstanceState) {
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        e(savedInstanceState);
    }

    public void e(Bundle savedInstanceState) {
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        f(savedInstanceState);
    }

    public void f(Bundle savedInstanceState) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        g(outState);
    }

    public void g(Bundle outState) {
    }

    @Override
    public void onPause() {
        super.onPause();
        k();
    }

    public void k() {
    }

    @Override
    public void onStop() {
        super.onStop();
        l();
    }

    public void l() {
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        m();
    }

    public void m() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        n();
    }

    public void n() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        a(requestCode, resultCode, data);
    }

    public void a(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        a(menu);
    }

    public void a(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    public void b(Bundle args) {
        setArguments(args);
    }

    public Bundle b() {
        return getArguments();
    }

    public void b(boolean hasMenu) {
        setHasOptionsMenu(hasMenu);
    }

    public g c() {
        return (g) getActivity();
    }

    public boolean f() {
        return isAdded();
    }

    public String a(int resId) {
        return getString(resId);
    }

    public void a(Intent intent, int requestCode) {
        startActivityForResult(intent, requestCode);
    }
}
