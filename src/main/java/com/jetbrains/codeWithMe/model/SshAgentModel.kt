/*
 * Argument and outcome of an ssh-agent sign request; a failure carries no data.
 */
package com.jetbrains.codeWithMe.model

class SignRequestArg(val keyBlob: ByteArray, val data: ByteArray, val flags: UInt)

sealed class SignRequestResult

class SuccessSignRequestResult(val signature: ByteArray) : SignRequestResult()

class FailureSignRequestResult : SignRequestResult()
