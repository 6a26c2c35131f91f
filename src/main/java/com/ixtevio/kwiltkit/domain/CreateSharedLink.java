/*
 * Turns selected index items into a shared-link request and sends it through a Retrofit service.
 * Each item becomes a FileId: raw items carry their digest, token-stripped source URL and provider
 * id, while indexed items carry their numeric id and a mime type. The request also carries the
 * HIPPLAYCSID session cookie and the current account's user id.
 */
package com.ixtevio.kwiltkit.domain;

import com.ixtevio.kwiltkit.index.IndexItem;
import com.ixtevio.kwiltkit.kwiltserver.KwiltServer;
import com.ixtevio.kwiltkit.session.SessionManager;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;

import timber.log.Timber;

public class CreateSharedLink {
    public Observable<CreateSharedLinkResponse> create(List<IndexItem> selectedItems) {
        // A new client is built on every call, using the base URL resolved by KwiltServer.baseUrl.
        SharedLinkApi service = new Retrofit.Builder()
                .client(RetrofitHelper.getOkHttpClient())
                .baseUrl(KwiltServer.baseUrl("https://links.example/"))
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(SharedLinkApi.class);

        // One FileId per selected item, in the same order; an empty selection gives an empty list.
        List<FileId> fileIds = new ArrayList<>(selectedItems.size());

        for (IndexItem item : selectedItems) {
            FileId fileId;

            if (item.isRaw()) {
                //It's a raw item.  We'll construct a pseudo-collectionid/digest combo
                //to send to the Sharing Servlet
                fileId = new FileId(item.getRawIdDigest(), null, item.getMimeType());
                fileId.setIdType("rogue");
                // Removes the token query so the shared id is stable, e.g.
                // "/items/7/src?token=abc" becomes "/items/7/src"; a URL without that pattern is
                // left unchanged.
                fileId.setSpId(item.getSourceUrl().replaceAll("\\/src\\?token=.*", "/src"));
                fileId.setStorageProviderId(item.getMediaSourceId());
            } else {

                //The item's mime type may be null; look the item up again
                //via IndexItemUtil.getIndexItemById() in that case.
                if (item.getMimeType() == null) {
                    //Null mime type.  Get it another way.
                    IndexItem tmpItem = IndexItemUtil.getIndexItemById(item.getId());

                    if (tmpItem != null) {
                        // Reassigning the loop variable only affects the following lines for this
                        // item; the caller's list is not changed.
                        item = tmpItem;
                    } else {
                        Timber.w("create():  IndexItemUtil failed to find id=%d.", item.getId());
                    }
                }

                //OK.  What's this item's mime type?
                String itemMimeType = item.getMimeType();

                //If it's still null, log a warning, and default to application/octet-stream
                if (itemMimeType == null) {
                    Timber.w("Null mime type for id=%d, defaulting to application/octet-stream", item.getId());
                    itemMimeType = "application/octet-stream";
                }

                // Indexed items are identified by their id as a decimal string, e.g. 42 becomes
                // "42".
                fileId = new FileId(Long.toString(item.getId()), null, itemMimeType);
                fileId.setIdType("indexed");
            }

            fileIds.add(fileId);
        }

        List<CreateSharedLinkRequest.Cookie> cookies = new ArrayList<>();

        // Only the first cookie named HIPPLAYCSID is sent; if none exists the request goes out
        // with an empty cookie list.
        for (HttpCookie httpCookie : KwiltServer.getActiveServer().getCookieStore().getCookies()) {
            if (httpCookie.getName().equals("HIPPLAYCSID")) {
                // Cookie is an inner class, so a throwaway CreateSharedLinkRequest is created just
                // to serve as its enclosing instance.
                cookies.add(new CreateSharedLinkRequest().new Cookie(httpCookie.getName(), httpCookie.getValue()));
                break;
            }
        }

        CreateSharedLinkRequest request = new CreateSharedLinkRequest();
        request.setCookies(cookies);
        request.setFileIds(fileIds);
        request.setAccountId(SessionManager.getInstance().getAccount().getUserId());

        // The Retrofit RxJava adapter sends the request only when the returned Observable is
        // subscribed.
        return service.createSharedLink(request);
    }

}
