// Stand-in for the rd framework's protocol: guest and host share one in-process instance.
package com.jetbrains.rd.framework

open class IProtocol
