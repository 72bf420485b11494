// Stand-in for the in-app messaging listener manager's task: tells one impression listener of a message.
package fiamdisplay

import inappmessaging.ImpressionListener
import messagemodel.InAppMessage

class ImpressionNotifier(private val listener: ImpressionListener, private val message: InAppMessage) : Runnable {
    override fun run() = listener.impressionDetected(message)
}
