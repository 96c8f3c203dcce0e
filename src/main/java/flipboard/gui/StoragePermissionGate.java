/*
 * Rx step between the storage permission request and the image upload. A denial becomes a
 * SecurityException. A grant reserves an upload URL on the io scheduler and pairs the reserved URL
 * with a resized copy of the local file's path.
 */
package flipboard.gui;

import app.startup.MagazineActions;
import app.startup.StringPair;

import flipboard.model.FlapObjectResult;
import flipboard.service.FlipboardManager;

import io.reactivex.rxjava3.schedulers.Schedulers;

import io.reactivex.rxjava3.core.Observable;

import io.reactivex.rxjava3.functions.Function;

class StoragePermissionGate implements Function<Boolean,Observable<StringPair>> {

    final ShareToMagazineSheet sheet;
    final String path;

    StoragePermissionGate(ShareToMagazineSheet sheet, String path) {
        this.sheet = sheet;
        this.path = path;
    }

    @Override
    public Observable<StringPair> apply(Boolean granted) {
        if (!granted) {
            // Thrown inside flatMap, so it reaches the subscriber's onError, where it triggers the
            // permission dialog.
            throw new SecurityException();
        }

        FlipboardManager instance = FlipboardManager.getInstance2();
        return instance.getFlapClient()
                .getApi()
                .reserveUrl()
                .subscribeOn(Schedulers.io())
                .map(new Function<FlapObjectResult<String>, StringPair>() {
                    @Override
                    public StringPair apply(FlapObjectResult<String> result) {

                        if (!result.success) {
                            // A failed reservation ends the stream with the server's error message
                            // before any resizing happens.
                            throw new RuntimeException(result.errormessage);
                        }

                        // Resizing runs only after a successful reservation. It uses the sheet's
                        // activity as context and runs on whatever thread the reservation emits
                        // on.
                        String filePath = MagazineActions.loadResizedPath(
                                sheet.activity, path);

                        return new StringPair(result.result, filePath);
                    }
                });
    }
}
