// Stand-in for the maker's card-reader library, which no registry serves: only the members that
// the mock reader calls, written from its callers.
package com.squareup.cardreaders

import com.squareup.cardreader.CardreaderType
import com.squareup.cardreader.PowerFeatureOutput
import com.squareup.cardreader.ReaderError
import com.squareup.cardreader.ReaderMessage.ReaderInput
import com.squareup.cardreader.ReaderMessage.ReaderOutput

import io.reactivex.Observable

data class CardreaderIdentifier(val name: String)

data class CardreaderConnectionId(
  val connectionId: Int,
  val cardreaderIdentifier: CardreaderIdentifier
)

sealed class Cardreader {
  sealed class Connected : Cardreader() {
    /** A connected reader that takes dips and taps: it reports its state and passes messages. */
    abstract class ConnectedSmart : Connected() {
      abstract val type: CardreaderType
      abstract val serialNumber: String
      abstract val firmwareVersion: String
      abstract val batteryState: BatteryState
      abstract val fwupState: FirmwareUpdateReadiness
      abstract val cardInserted: Boolean
      abstract val tamperState: TamperState
      abstract val errors: Set<ReaderError>
      abstract val name: String
      abstract val cardreaderConnectionId: CardreaderConnectionId
      abstract val messages: Observable<ReaderOutput>
      abstract val interactionReadiness: InteractionReadiness
      abstract val cardreaderFeatures: CardreaderFeatures

      val identifier: CardreaderIdentifier
        get() = cardreaderConnectionId.cardreaderIdentifier

      abstract fun sendMessage(message: ReaderInput)

      abstract fun identify()
    }
  }
}

sealed class BatteryState {
  data class HasBattery(
    val batteryMode: PowerFeatureOutput.BatteryMode,
    val percentage: Int,
    val batteryLevel: BatteryLevel,
    val numberOfCycles: Int,
    val averageCurrent: Int,
    val temperature: Int,
    val isCharging: Boolean
  ) : BatteryState()
}

enum class BatteryLevel { FULL }

sealed class FirmwareUpdateReadiness {
  class NoUpdateAvailable : FirmwareUpdateReadiness()
}

enum class TamperState { NotTampered }

enum class SecureSessionType { None }

sealed class Readiness {
  sealed class Ready : Readiness() {
    data object Online : Ready()
  }

  sealed class NotReady : Readiness() {
    data object NotConnected : NotReady()
  }
}

data class InteractionReadiness(
  val connectionReadiness: Readiness,
  val tapsReadiness: Readiness,
  val contactlessReadiness: Readiness,
  val paymentMethodsReadiness: Readiness,
  val softwareReadiness: Readiness,
  val cardInserted: Boolean
)

interface CardreaderFeatures {
  val supportsEmvDips: Boolean
  val supportsEmvTaps: Boolean
  val supportsEmvStoreAndForward: Boolean
  val supportsSwipes: Boolean
  val supportsTmnTaps: Boolean
  val hasBattery: Boolean
  val secureSessionType: SecureSessionType
  val supportsNfcTimeouts: Boolean
  val supportsFirmwareUpdate: Boolean
  val supportsTamper: Boolean
  val supportsCoreDump: Boolean
  val supportsRecord: Boolean
}
