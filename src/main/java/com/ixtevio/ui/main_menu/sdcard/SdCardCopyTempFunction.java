package com.ixtevio.ui.main_menu.sdcard;

import com.ixtevio.kwiltkit.domain.ShoeboxFileData;
import com.ixtevio.kwiltkit.domain.ShoeboxService;
import com.ixtevio.kwiltkit.kwiltserver.providers.StorageProviderSession;

import java.util.List;

import rx.functions.Func1;

/**
 * Captures the arguments of one copy step and forwards each emitted item, with those arguments, to
 * the service method.
 */
public final  class SdCardCopyTempFunction implements Func1 {
    private final  SdCardCopyService service;
    private final  List files;
    private final  String sourceDir;
    private final  String targetDir;
    private final  ShoeboxService shoeboxService;
    private final  StorageProviderSession session;
    private final  CopyHolder holder;
    private final  int index;

    public  SdCardCopyTempFunction(SdCardCopyService sdCardCopyService, List list, String path, String path2, ShoeboxService shoeboxService, StorageProviderSession storageProviderSession, CopyHolder copyHolder, int i) {
        this.service = sdCardCopyService;
        this.files = list;
        this.sourceDir = path;
        this.targetDir = path2;
        this.shoeboxService = shoeboxService;
        this.session = storageProviderSession;
        this.holder = copyHolder;
        this.index = i;
    }

    @Override
    public final  Object call(Object obj) {
        // Raw Func1: any input that is not a ShoeboxFileData fails this cast with
        // ClassCastException.
        return this.service._lambda$sdCardCopyTemp$9$SdCardCopyService(this.files, this.sourceDir, this.targetDir, this.shoeboxService, this.session, this.holder, this.index, (ShoeboxFileData) obj);
    }
}
