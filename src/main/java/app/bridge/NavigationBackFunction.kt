package app.bridge

import app.ralrirel.AppListenerDispatcher
import kotlin.jvm.internal.FunctionReferenceImpl

class NavigationBackFunction(receiver: AppListenerDispatcher) : FunctionReferenceImpl(
    0,
    receiver,
    AppListenerDispatcher::class.java,
    "sendNavigationBackEventToRalrirelApp",
    "sendNavigationBackEventToRalrirelApp()V", 0), Function0<Any?> {
    /**
     * The script calls window.RALRIREL.navigation.back() when present and otherwise posts a "close"
     * message to RalrirelAndroidBridge. Script errors are only logged to the console.
     */
    override fun invoke() {
        (this.receiver as AppListenerDispatcher).evaluate("""
            try {
                if(window.RALRIREL){
                    window.RALRIREL.navigation.back()
                } else {
                    if (window.RalrirelAndroidBridge) {
                        window.RalrirelAndroidBridge.postMessage(JSON.stringify( { "methodName": "close", "promiseId": "", "args": {} }))
                    }
                }               
            } catch(e) {
                console.debug('Error RALRIREL.navigation.back()');
                console.debug(e.message);
            }
        """)
    }
}
