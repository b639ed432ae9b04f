package com.elravo.fzmobile.fzview;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.elravo.fzmobile.Constants;
import com.elravo.fzmobile.util.AppChecker;
import com.elravo.fzmobile.util.PrefsStorage;
import com.elravo.fzmobile.common.Observable;
import com.elravo.fzmobile.fzview.observer.FzObservable;
import com.elravo.fzmobile.fzview.observer.FzObserver;
import com.elravo.fzmobile.service.FzService;
import com.elravo.fzmobile.service.FzServiceInterface;
import com.elravo.fzmobile.service.FzServiceListener;
import com.elravo.fzmobile.webview.FzWebView;
import com.elravo.fzmobile.webview.TouchPassthroughView;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Основной View для fm-клиента мобайл.
 */
public final class FzView extends FrameLayout implements Observable {

    /**
     * Имя {@link android.webkit.JavascriptInterface}-объекта для связи с
     * веб-приложением (из Javascript обращение производится через
     * {@code window.FzClient}).
     */
    public static final String JAVASCRIPT_OBJECT_NAME = "FzClient";

    /**
     * Размещение представлений с помощью стандартных механизмов Android.
     *
     * @see View#setLayerType(int, android.graphics.Paint)
     */
    public static final int LAYER_TYPE_NONE = View.LAYER_TYPE_NONE;

    /**
     * Размещение представлений с помощью программной отрисовки.
     *
     * @see View#setLayerType(int, android.graphics.Paint)
     */
    public static final int LAYER_TYPE_SOFTWARE = View.LAYER_TYPE_SOFTWARE;

    /**
     * Размещение представлений с помощью аппаратного ускорения.
     *
     * @see View#setLayerType(int, android.graphics.Paint)
     */
    public static final int LAYER_TYPE_HARDWARE = View.LAYER_TYPE_HARDWARE;

    /**
     * Флаг активности. Сбрасывается в {@code false} при отсоединении View
     * от окна.
     */
    private volatile boolean alive = true;

    /**
     * Контроллер, управляющий представлениями.
     */
    private FzController controller;

    /**
     * Контроллер представления для отображения событий {@code WebView}.
     */
    EventViewController controllerEvent;

    /**
     * Контроллер главного {@code WebView}.
     */
    MainViewController controllerMain;

    /**
     * Контроллер представления окон загрузки.
     */
    LoadingFzViewController controllerLoading;

    /**
     * Контроллер фонового страничного загрузчика.
     */
    HiddenFzViewController controllerHidden;

    /**
     * Контроллер представления для отображения системных уведомлений.
     */
    ViewQueueController controllerNotification;

    volatile FzServiceInterface fzService;

    private ServiceConnection serviceConnection = new FzServiceConnection(this);

    /**
     * Содержит true, если WebView переведены в режим поворотного представления,
     * false - иначе.
     */
    private boolean rotatable = false;

    volatile Constants.Location pendingLocation = null;
    volatile Constants.Location lastLocation;
    volatile String pendingUrl;
    final Logger logger = Logger.getLogger("FzView");
    
    
    /**
     * Код главного {@code WebView}.
     */
    FzWebView webViewMain;
    /**
     * Код {@code WebView} для отображения событий.
     */
    FzWebView webViewEvent;
    /**
     * Код {@code WebView} для загрузочного представления.
     */
    FzWebView webViewLoading;
    /**
     * Код {@code WebView}, загружающего страничку без отображения.
     */
    FzWebView webViewHidden;
    /**
     * Код {@code WebView} для отображения нотификаций.
     */
    FzWebView webViewNotification;
    /**
     * Контейнер для загрузочного представления.
     */
    private FrameLayout loadingWrapper;
    /**
     * Прогресс-диалог загрузочного окна.
     */
    private ProgressBar progressLoading;

    /**
     * Наблюдаемый объект для рассылки событий подписчикам.
     */
    FzObservable observable = new FzObservable();

    private FzServiceListener.Stub serviceListener
            = new FzServiceCallback(this);
    private volatile int heightMeasured = 0;

    private volatile int widthMeasured = 0;

    /**
     * Конструктор для создания View из java-кода.
     *
     * @param context context приложения
     */
    public FzView(Context context) {
        super(context);
        initViews();
    }

    /**
     * Конструктор для создания View из XML-описания интерфейса.
     *
     * @param context context приложения
     * @param attrs   параметры XML-описания
     */
    public FzView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    /**
     * Добавляет нового слушателя событий.
     *
     * @param observer слушатель события
     */
    public void addObserver(FzObserver observer) {
        observable.addObserver(observer);
    }

    /**
     * Возвращает основной контроллер FzView.
     *
     * @return основной контроллер FzView
     */
    public FzController getController() {
        return controller;
    }

    /**
     * Возвращает наблюдаемый объект, созданный для передачи событий, уведомлений
     * и данных заинтересованным компонентам приложения.
     *
     * @return наблюдаемый объект
     * @see Observable
     * @see FzObservable
     */
    public FzObservable getObservable() {
        return observable;
    }

    /**
     * Возвращает статус активности представления.
     *
     * @return {@code true}, если представление ещё не было отсоединено от окна,
     * {@code false} - иначе
     */
    public boolean isAlive() {
        return alive;
    }

    /**
     * Передаёт результат вызванной {@link android.app.Activity} контроллеру
     * главного {@code WebView}.
     *
     * @param requestCode код запроса
     * @param resultCode  код выполнения вызванного приложения
     * @param intent      параметры завершения Intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        controllerMain.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Вызывается при нажатии клавиши.
     *
     * @param keyCode код клавиши
     * @param event   объект события
     * @return {@code true}, если клавиша была обработана, {@code false} - иначе
     * @see android.view.View#onKeyDown(int, KeyEvent)
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (event.getAction() == KeyEvent.ACTION_DOWN
                && keyCode == KeyEvent.KEYCODE_BACK
                && getController().handleBack()) {
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Ставит на паузу службу {@code FzService} и скрытый контроллер.
     */
    public void onPause() {
        try {
            if (fzService != null) {
                fzService.onPause();
            }
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "FzService onPause remote exception", e);
        }
        controllerHidden.sendPause();
    }

    /**
     * Возобновляет работу службы {@code FzService} и скрытого контроллера.
     */
    public void onResume() {
        try {
            if (fzService != null && fzService.isPaused()) {
                fzService.onResume();
            }
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "FzService onResume remote exception", e);
        }
        controllerHidden.sendResume();
    }

    /**
     * Удаляет слушаемое событие.
     *
     * @param observer слушаемое событие
     */
    public void removeObserver(FzObserver observer) {
        observable.removeObserver(observer);
    }

    /**
     * Sets the type of layer currently associated with this view.
     * Вызов метода так же транслируется всем {@code WebView} в данном View.
     *
     * @param layerType New layer type. This can be one of {@link View#LAYER_TYPE_NONE},
     *                  {@link View#LAYER_TYPE_SOFTWARE} or {@link View#LAYER_TYPE_HARDWARE}
     * @param paint     The paint used to compose the layer. This argument is optional
     *                  and can be null. It is ignored when the layer type is
     *                  {@link View#LAYER_TYPE_NONE}
     */
    @SuppressLint({"NewApi", "Override"})
    @Override
    public void setLayerType(int layerType, Paint paint) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            super.setLayerType(layerType, paint);
            if (webViewEvent != null) {
                webViewEvent.setLayerType(layerType, paint);
            }
            if (webViewLoading != null) {
                webViewLoading.setLayerType(layerType, paint);
            }
            if (webViewMain != null) {
                webViewMain.setLayerType(layerType, paint);
            }
            if (webViewHidden != null) {
                webViewHidden.setLayerType(layerType, paint);
            }
            if (webViewNotification != null) {
                webViewNotification.setLayerType(layerType, paint);
            }
        }
    }

    /**
     * <p>Переводит веб-окна в поворотный режим.</p>
     * <p>По-умолчанию поворотный режим выключен; после включения он не
     * выключается.</p>
     *
     * @param rotatable {@code true} - включить поворотный режим
     */
    public void setRotatable(boolean rotatable) {
        // Изменения применяются лишь при изменении состояния.
        if (rotatable && !this.rotatable) {
            wrapWebViews();
        }
    }

    /**
     * Передаёт данный {@code FzView} в {@link NativeHelper} ({@code true})
     * или сбрасывает ранее переданное представление ({@code false}).
     *
     * @param shareable {@code true} - передать {@code FzView},
     *                  {@code false} - сбросить
     */
    public void setShareable(boolean shareable) {
        NativeHelper.setView(shareable ? this : null);
    }

    /**
     * Вызывается при присоединении представления к окну.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isInEditMode()) {
            getContext().registerReceiver(receiver, receiver.getIntentFilter(),
                    "com.google.android.c2dm.permission.SEND", null);
        }
    }

    /**
     * Вызывается при отсоединении представления от окна. Освобождает ресурсы.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (!isInEditMode()) {
            // Отсоединение View предполагает необратимость последующих вызовов.
            alive = false;
            getContext().unbindService(serviceConnection);
            try {
                getContext().unregisterReceiver(receiver);
            } catch (Exception ignored) {
            }
            controllerNotification.stop();
        }
        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
                            int bottom) {
        if (!isInEditMode()) {
            for (int childId = 0; childId < getChildCount(); childId++) {
                getChildAt(childId).layout(0, 0, right - left, bottom - top);
            }
            widthMeasured = getMeasuredWidth();
            heightMeasured = getMeasuredHeight();
        }
    }

    EventViewController getControllerEvent() {
        return controllerEvent;
    }

    HiddenFzViewController getControllerHidden() {
        return controllerHidden;
    }

    LoadingFzViewController getControllerLoading() {
        return controllerLoading;
    }

    MainViewController getControllerMain() {
        return controllerMain;
    }

    ViewQueueController getControllerNotification() {
        return controllerNotification;
    }

    FzServiceInterface getFzService() {
        return fzService;
    }

    int getHeightMeasured() {
        return heightMeasured;
    }

    public URI getHost() {
        URI host;
        try {
            host = new URI(fzService.getHost());
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception at FzView.getHost", e);
            host = null;
        }
        return host;
    }

    FzWebView getWebViewEvent() {
        return webViewEvent;
    }

    FzWebView getWebViewHidden() {
        return webViewHidden;
    }

    FzWebView getWebViewLoading() {
        return webViewLoading;
    }

    FzWebView getWebViewMain() {
        return webViewMain;
    }

    FzWebView getWebViewNotification() {
        return webViewNotification;
    }

    View getLoadingWrapper() {
        return loadingWrapper;
    }

    ProgressBar getProgressLoading() {
        return progressLoading;
    }

    int getWidthMeasured() {
        return widthMeasured;
    }

    void postRunnable(Runnable r) {
        post(r);
    }

    void navigateDefault() {
        navigateTo(null, null);
    }

    void navigate(Constants.Location location) {
        navigateTo(location, null);
    }

    void navigateTo(Constants.Location location, String extraParams) {

        if (location == null) {
            location = Constants.Location.PAGE_EMPTY;
        }

        post(new ShowFunzaiTask(this, location, extraParams));
    }


    /**
     * Регистрирует слушателя в службе {@link FzService}.
     */
    final void registerListener() {

        try {
            fzService.addListener(serviceListener);
        } catch (RemoteException e) {
            logger.log(Level.SEVERE, "RemoteException occured while "
                    + "addition of listener", e);
        }
    }

    /**
     * Передаёт сохранённый push-токен контроллеру и удаляет его из хранилища.
     */
    final void sendPushToken() {

        String token = PrefsStorage
                .loadSecureString(getContext(), "push_token",
                        null);

        if (token != null) {
            getController().updatePushToken(token);
            PrefsStorage.removeString(getContext(),
                    "push_token");
        }
    }

    /**
     * Заменяет главное и загрузочное веб-окна обёртками
     * {@link WebViewWrapper} и включает программную отрисовку.
     */
    private void wrapWebViews() {

        View[] webViews = new View[]{getWebViewMain(), getWebViewLoading()};

        View old;
        boolean focused;
        ViewGroup.LayoutParams params;
        ViewGroup parent;
        int index;
        WebViewWrapper layer;
        for (View currentOld : webViews) {

            old = currentOld;
            if (old == null || old instanceof WebViewWrapper) {
                continue;
            }

            // Для сохранения видимого состояния при замене.
            focused = old.hasFocus();
            params = old.getLayoutParams();
            parent = (ViewGroup) old.getParent();
            index = parent.indexOfChild(old);
            parent.removeView(old);
            layer = new WebViewWrapper(getContext(),
                    (FzWebView) old);
            layer.setLayoutParams(params);
            // Обёртка вставляется на место старого окна отложенно.
            post(new AddViewTask(this, parent, layer, index, focused));
        }

        setLayerType(LAYER_TYPE_SOFTWARE, null);

        rotatable = true;
    }

    /**
     * Создаёт дочерние представления и, вне режима редактирования,
     * контроллеры, приёмник уведомлений и привязку к {@link FzService}.
     */
    private void initViews() {
        controller = new FzController(this);
        FrameLayout container = new FrameLayout(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        addView(container, layoutParams);

        // Общие параметры представлений для последующих итераций.
        FrameLayout.LayoutParams layoutParamsFill = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        int gravity;

        // Скрытый веб-фрейм
        webViewHidden = new FzWebView(getContext());
        webViewHidden.setVisibility(View.INVISIBLE);
        container.addView(webViewHidden, layoutParamsFill);

        // Веб-фрейм событий
        webViewEvent = new FzWebView(getContext());
        webViewEvent.setVisibility(View.INVISIBLE);
        container.addView(webViewEvent,
                layoutParamsFill);

        // Основной веб-фрейм
        webViewMain = new FzWebView(getContext());
        webViewMain.setVisibility(View.INVISIBLE);
        container.addView(webViewMain,
                layoutParamsFill);

        // Frame загрузочного окна
        loadingWrapper = new FrameLayout(getContext());
        loadingWrapper.setVisibility(View.INVISIBLE);
        container.addView(loadingWrapper, layoutParamsFill);

        // Веб-фрейм загрузочного окна
        webViewLoading = new FzWebView(getContext());
        loadingWrapper.addView(webViewLoading, layoutParamsFill);
        // Прогресс-бар загрузочного окна
        progressLoading = new ProgressBar(getContext());
        gravity = Gravity.CENTER;
        FrameLayout.LayoutParams layoutParamsFrame =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsFrame.gravity = gravity;
        loadingWrapper.addView(progressLoading,
                layoutParamsFrame);

        // Слой уведомлений
        webViewNotification = new TouchPassthroughView(getContext());
        webViewNotification.setVisibility(View.INVISIBLE);
        container.addView(webViewNotification,
                layoutParamsFill);

        rotatable = false;

        if (!isInEditMode()) {
            // Контроллеры веб-окон
            controllerEvent = new EventViewController(this);
            controllerMain = new MainViewController(this);
            controllerHidden = new HiddenFzViewController(this);
            controllerNotification = new ViewQueueController(this);
            controllerLoading = new LoadingFzViewController(this);

            webViewEvent.setListener(controllerEvent);
            webViewMain.setListener(controllerMain);
            webViewHidden.setListener(controllerHidden);
            webViewNotification.setListener(controllerNotification);

            // Привязать FzService
            Intent i = new Intent(getContext(), FzService.class);
            getContext().bindService(i, serviceConnection,
                    Context.BIND_AUTO_CREATE);

            // Приёмник уведомлений и программная отрисовка по умолчанию
            receiver = new NotificationReceiver();
            setLayerType(LAYER_TYPE_SOFTWARE, null);
        }
    }

    /**
     * Выполняет {@link CookieSyncTask} в потоке интерфейса.
     */
    final void syncCookies() {

        postRunnable(new CookieSyncTask(this));
    }

    private NotificationReceiver receiver;

    /**
     * Обрабатывает переданное сообщение.
     */
    private class NotificationReceiver extends BroadcastReceiver {

        private static final String TAG = "FzBroadcastReceiver";

        private static final int ICON_SIZE = 20;

        @Override
        public final void onReceive(Context context, Intent intent) {
            String notification = "";
			StringBuilder sb = new StringBuilder();
            Log.v(TAG, "onReceive: " + intent.getAction());

            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction())
                    && (intent.hasExtra("message_type") || (intent
                    .hasExtra("sender") && "funzay".equals(intent
                    .getStringExtra("sender"))))) {


                if ((intent.hasExtra("fzmessage") || intent
                        .hasExtra("alert"))
                        && intent.hasExtra("sender") && "funzay"
                        .equals(intent.getStringExtra("sender"))) {
                    if (intent.hasExtra("fzmessage")) {
                        notification = intent.getStringExtra("fzmessage");
                    } else if (intent.hasExtra("alert")) {
                        notification = intent.getStringExtra("alert");
                    }

					sb.append(notification);
					
                    if (intent.hasExtra("title")) {
                        notification = "<span style=\""
                                + "color:red\">" + TextUtils.htmlEncode(
                                String.valueOf(intent.getStringExtra(
                                "title"))) + "</span> " + notification;
                    }
					sb.append(intent.hasExtra("title") ? intent.getStringExtra("title")
							: context.getApplicationInfo().loadLabel(context.getPackageManager()));
					
                    if (intent.hasExtra("package_name")
                            && AppChecker.isAppInstalled(getContext(), intent
                            .getStringExtra("package_name"))) {
                        notification = notification
                                + "<script>document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {"
                                + JAVASCRIPT_OBJECT_NAME + ".runApp(\"" + escapeJsString(intent
                                .getStringExtra("package_name"))
                                + "\");" + JAVASCRIPT_OBJECT_NAME
                                + ".hideNotificationById(" + sb.toString().hashCode() + ");"
                                + "});</script>";
                    } else if (intent.hasExtra("url")) {
                        notification = notification
                                + "<script>document.getElementById(\"notificationBody\").addEventListener(\"click\", function() {"
                                + JAVASCRIPT_OBJECT_NAME + ".openURL(\"" + escapeJsString(intent
                                .getStringExtra("url"))
                                + "\");" + JAVASCRIPT_OBJECT_NAME
                                + ".hideNotificationById(" + sb.toString().hashCode() + ");"
                                + "});</script>";
                    }

                    if (intent.hasExtra("img_uri")) {
                        String encodedIcon = encodeImageResource(intent
                                .getStringExtra("img_uri"), context);
                        if (!TextUtils.isEmpty(encodedIcon)) {
                            notification = "<span "
                                    + "style=\"background:url(data:image/png;base64,"
                                    + encodedIcon
                                    + ") no-repeat 0 center;"
                                    + "position:relative;"
                                    + "top:-3px;"
                                    + "display:inline-block;"
                                    + "margin:0 3px -10px 7px;"
                                    + "width:"
                                    + ICON_SIZE
                                    + "px;"
                                    + "height:24px;"
                                    + "background-size:"
                                    + ICON_SIZE
                                    + "px auto;"
                                    + "\">"
                                    + "</span>"
                                    + notification;
                        }
                    }
                }

                if (!TextUtils.isEmpty(notification)) {
                    // Экранирование для вставки в JS-строку в одинарных кавычках.
                    String escaped = notification.replace("\\", "\\\\")
                            .replace("'", "\\'")
                            .replace("\n", "\\n")
                            .replace("\r", "\\r");
                    getControllerHidden()
                            .sendScript(";Notification.notifyCustom('"
                                    + escaped + "');");
                }
            }
        }

        /**
         * Возвращает {@linkplain IntentFilter фильтр принятий}, требуемый для
         * работы класса.
         *
         * @return {@linkplain IntentFilter фильтр принятий}, требуемый для
         * работы класса
         */
        public IntentFilter getIntentFilter() {
            String packageName = getContext().getPackageName();
            IntentFilter intentFilter =
                    new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
            intentFilter.setPriority(10);
            intentFilter.addCategory(packageName);
            return intentFilter;
        }

        private String escapeJsString(String value) {
            return String.valueOf(value).replace("\\", "\\\\")
                    .replace("\"", "\\\"")
                    .replace("'", "\\'")
                    .replace("\n", "\\n")
                    .replace("\r", "\\r")
                    .replace("<", "\\u003c")
                    .replace(">", "\\u003e")
                    .replace("&", "\\u0026")
                    .replace("\u2028", "\\u2028")
                    .replace("\u2029", "\\u2029");
        }

        private String encodeImageResource(String res, Context context) {

            String encoded = "";

            Uri uri = Uri.parse(res);
            if ("res".equalsIgnoreCase(uri.getScheme())) {

                try {

                    List<String> pathSegments = uri.getPathSegments();

                    String resourceName = pathSegments.get(1);
                    String resourceFolder = pathSegments.get(0);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeResource(getResources(), getResources()
                            .getIdentifier(resourceName, resourceFolder,
                                    context.getPackageName()), options);

                    int inSampleSize = 1;
                    while ((options.outWidth / inSampleSize) > ICON_SIZE
                            && (options.outHeight / inSampleSize) > ICON_SIZE) {
                        inSampleSize *= 2;
                    }

                    options.inJustDecodeBounds = false;
                    options.inSampleSize = inSampleSize / 2;

                    Bitmap bitmap =
                            BitmapFactory.decodeResource(getResources(),
                                    getResources().getIdentifier(resourceName,
                                            resourceFolder,
                                            context.getPackageName()), options);

                    ByteArrayOutputStream byteArrayOutputStream =
                            new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.PNG, 87,
                            byteArrayOutputStream);
                    byte[] arr = byteArrayOutputStream.toByteArray();

                    encoded =
                            Base64.encodeToString(arr, Base64.DEFAULT).replace("\n", "");

                } catch (Exception e) {
                    e.printStackTrace();
                    encoded = "";
                }

            }
            return encoded;
        }
    }

	@Override
	public void addObserver(Object observer) {
		addObserver((FzObserver) observer);
	}

	@Override
	public void removeObserver(Object observer) {
		removeObserver((FzObserver) observer);
	}
}
