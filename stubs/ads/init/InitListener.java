// Stand-in for the Mobile Ads SDK's initialisation listener (OnInitializationCompleteListener; the
// shrunk b2.c_2 in AdLoaderTask), which no registry here serves.
package ads.init;

public interface InitListener {
    void onInitialized(InitStatus status);
}
