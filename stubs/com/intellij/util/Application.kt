// Stand-in for the IDE host's application: no dispatch thread is enforced here.
package com.intellij.util

class Application {
  fun assertIsDispatchThread() {}
}

val application = Application()
