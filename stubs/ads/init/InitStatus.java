// Stand-in for the Mobile Ads SDK's initialisation status (InitializationStatus; the shrunk b2.b_2),
// which no registry here serves. The callers only receive it; no ad adapter is ever started here.
package ads.init;

public class InitStatus {
}
