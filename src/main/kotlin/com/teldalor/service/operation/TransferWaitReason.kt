package com.teldalor.service.operation

/** Why a transfer waits: the device is busy, the receiver has not answered, or a retry backs off. */
enum class TransferWaitReason { DeviceBusy, Receiver, Backoff }
