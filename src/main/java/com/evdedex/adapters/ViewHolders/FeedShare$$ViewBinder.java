/*
 * Fills the four view fields of a FeedShare holder from its inflated row and clears them again.
 * bind looks each view up by id with findRequiredView, which fails with the quoted field name if
 * the id is absent, then casts it to the field's declared type. unbind sets the same four fields
 * back to null so the holder stops holding the views.
 */
package com.evdedex.adapters.ViewHolders;

import android.view.View;

import butterknife.ButterKnife;

import in.agora.R;

public class FeedShare$$ViewBinder<T extends FeedShare> implements ButterKnife.ViewBinder<T> {
    @Override
    public void bind(final ButterKnife.Finder finder, T target, Object source) {
        View view;
        view = finder.findRequiredView(source, R.id.title, "field 'title'");
        target.title = finder.castView(view, R.id.title, "field 'title'");
        view = finder.findRequiredView(source, R.id.subtitle, "field 'subTitle'");
        target.subTitle = finder.castView(view, R.id.subtitle, "field 'subTitle'");
        view = finder.findRequiredView(source, R.id.shareButton, "field 'shareButton'");
        target.shareButton = finder.castView(view, R.id.shareButton, "field 'shareButton'");
        view = finder.findRequiredView(source, R.id.image, "field 'imageView'");
        target.imageView = finder.castView(view, R.id.image, "field 'imageView'");
    }

    @Override
    public void unbind(T target) {
        target.title = null;
        target.subTitle = null;
        target.shareButton = null;
        target.imageView = null;
    }
}
