/*
 * Models an ad whose content is an HTML string. Its singleton MraidAdFactory creates instances
 * through an injected Provider, fills them from markup or from a database cursor, and hands out
 * the AdManager for this ad type. toContentValues writes the html_content column and hydrate reads
 * it back, so the two must keep the same key. Several overrides only forward to typed helpers such
 * as getFactory and createAd, so the base classes can work through them without the concrete
 * types.
 */
package com.vungle.publisher;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Provider;
import javax.inject.Singleton;

public class MraidAd extends BaseAd implements AdContract {

    /**
     * Set either by fromMarkup from the markup's HTML or by hydrate from the html_content column;
     * buildTemplate passes it to the template factory.
     */
    String htmlContent;

    @Inject
    MraidAdFactory adFactory;

    @Inject
    Template.TemplateFactory templateFactory;

    @Override
    protected Record.RecordFactory getRecordFactory() {
        return getFactoryInternal();
    }

    @Override
    public Entity getEntity() {
        return getSelf();
    }

    @Override
    public Entity.EntityFactory getEntityFactory() {
        return getFactory();
    }

    @Override
    public String getHtmlContent() {
        return htmlContent;
    }

    @Override
    public AdConfig2 getTemplate() {
        return buildTemplate();
    }

    @Inject
    MraidAd() {}

    public MraidAdFactory getFactory() {
        return adFactory;
    }

    protected MraidAdFactory getFactoryInternal() {
        return getFactory();
    }

    /**
     * A new Template is created on every call, and whatever htmlContent holds at that moment is
     * passed as is, including null if neither fromMarkup nor hydrate has set it.
     */
    public Template buildTemplate() {
        return templateFactory.create(htmlContent);
    }

    @Override
    protected ContentValues toContentValues(boolean forInsert) {
        // Starts from the base class's values so the shared columns are kept, then adds the HTML
        // under the same key that hydrate reads.
        ContentValues cv = super.toContentValues(forInsert);
        cv.put("html_content", htmlContent);
        return cv;
    }

    @Override
    public List<AdComponent<MraidAd>> getComponents() {
        // A fresh empty list is returned on each call, so changes a caller makes to it never show
        // up in later results.
        return new ArrayList<>();
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    protected boolean isCacheable() {
        return true;
    }

    public MraidAd getSelf() {
        return this;
    }

    @Singleton
    public static class MraidAdFactory extends Entity.EntityFactory implements ManagedFactory<MraidAd, AdMarkup> {

        @Inject
        Provider<MraidAd> adProvider;

        @Inject
        AdManager.AdManagerFactory managerFactory;

        @Override
        protected Record createRecord() {
            return createAd();
        }

        @Override
        protected Entity hydrate(Entity entity, Cursor cursor, boolean fromDisk) {
            return hydrate((MraidAd) entity, cursor, fromDisk);
        }

        @Override
        public Entity fromMarkup(Markup markup) {
            return fromMarkup((AdMarkup) markup);
        }

        @Override
        protected Record hydrate(Record record, Cursor cursor, boolean fromDisk) {
            return hydrate((MraidAd) record, cursor, fromDisk);
        }

        @Override
        public AdapterBase getManager() {
            return createManager();
        }

        @Inject
        MraidAdFactory() {}

        /**
         * The base fromMarkup result is cast to MraidAd, so it must be an MraidAd or the cast
         * throws. Only after that is the HTML copied onto it and its state set to aware.
         */
        public MraidAd fromMarkup(AdMarkup markup) {
            MraidAd ad = (MraidAd) super.fromMarkup(markup);
            ad.htmlContent = markup.getHtml();
            ad.setState(Entity.EntityState.aware);
            return ad;
        }

        protected MraidAd hydrate(MraidAd ad, Cursor cursor, boolean fromDisk) {
            super.hydrate(ad, cursor, fromDisk);
            ad.htmlContent = CursorReader.getString(cursor, "html_content");
            return ad;
        }

        @Override
        protected RenderType getRenderType() {
            return RenderType.third_party_mraid;
        }

        protected MraidAd createAd() {
            return adProvider.get();
        }

        public AdManager createManager() {
            return (AdManager) managerFactory.forFactory(this);
        }

        @Override
        public Entity.EntityFactory<MraidAd, AdMarkup> asEntityFactory() {
            return this;
        }
    }
}
