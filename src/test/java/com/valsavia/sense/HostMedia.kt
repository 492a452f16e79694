package com.valsavia.sense

import android.app.Application
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaCrypto
import android.media.MediaFormat
import android.service.media.MediaBrowserService
import android.media.session.ISession
import android.media.session.ISessionCallback
import android.media.session.ISessionController
import android.media.session.ISessionControllerCallback
import android.media.session.ISessionManager
import android.media.session.MediaController
import android.media.session.MediaSessionManager
import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Process
import android.os.SystemClock
import android.view.KeyEvent
import android.view.Surface
import com.valsavia.sense.session.audio.SessionPlayerService
import javazoom.jl.decoder.Bitstream
import javazoom.jl.decoder.Decoder
import javazoom.jl.decoder.SampleBuffer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaSessionManager
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector
import java.io.InputStream
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The device's media part for a run, which Robolectric leaves out: an MP3 decoder behind MediaCodec
 * (JLayer), an audio track that plays in time, display frames that come with the clock, the system's
 * media session service (sessions keep metadata and playback state, pass a controller's commands to
 * the session's callback and its updates to the controllers), and the binding of the app's media
 * browser service (created when bound, anew once it has stopped itself). AppStart and the test
 * classes that play add
 * `@Config(shadows = [HostMedia.SessionManager::class, HostMedia.Controller::class, HostMedia.Track::class])`.
 */
object HostMedia {
    fun install(app: Application) {
        // MediaCodec looks the codec up by the name it is created with: ExoPlayer creates it by the listed name
        ShadowMediaCodec.addDecoder("host.mp3.decoder", ShadowMediaCodec.CodecConfig(4096, 4608, Mp3Decoder()))
        // The codec is listed for audio/mpeg as software only, so a decoder lookup for MP3 finds
        // this name.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("host.mp3.decoder")
            .setIsSoftwareOnly(true).setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                .setMediaFormat(MediaFormat.createAudioFormat("audio/mpeg", 48000, 2)).build()).build())
        // a display's frames come with the passing of time: the clock is not advanced by each frame
        ShadowChoreographer.setPaused(true)
        // This maps this process's uid to the app's package, so a lookup of the packages for the
        // caller's uid finds the app.
        shadowOf(app.packageManager).setPackagesForUid(Process.myUid(), app.packageName)
        // Binding to SessionPlayerService hands out ServiceBinder, which creates the service only
        // when its interface is first taken.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, SessionPlayerService::class.java), ServiceBinder(app))
    }

    /** Creates the service when a client takes its interface, as the system does on bind; anew once it stopped itself. */
    private class ServiceBinder(val app: Application) : Binder() {
        private var service: ServiceController<SessionPlayerService>? = null
        private var binder: IBinder? = null

        /**
         * Every client's interface lookup passes through here, which is what lets a self-stopped
         * service be recreated.
         */
        override fun queryLocalInterface(descriptor: String): IInterface? {
            val current = service
            if (current == null || shadowOf(current.get()).isStoppedBySelf) {
                // The stopped instance is destroyed before its replacement is created, so its
                // teardown runs first.
                current?.destroy()
                val intent = Intent(MediaBrowserService.SERVICE_INTERFACE).setClass(app, SessionPlayerService::class.java)
                // The binder from onBind is kept and served to later lookups until this instance
                // stops itself.
                service = Robolectric.buildService(SessionPlayerService::class.java, intent).create().also { binder = it.get().onBind(intent) }
            }
            return binder!!.queryLocalInterface(descriptor)
        }
    }

    @Implements(MediaSessionManager::class, isInAndroidSdk = false)
    class SessionManager : ShadowMediaSessionManager() {
        @RealObject private lateinit var manager: MediaSessionManager

        @Implementation
        override fun __constructor__(context: Context) {
            super.__constructor__(context)
            // The system service is replaced by a proxy that answers only createSession; every
            // other call gets its return type's default value.
            ReflectionHelpers.setField(manager, "mService", proxy(ISessionManager::class.java) { name, args ->
                if (name == "createSession") Session(args[0] as String, args[1] as ISessionCallback).binder else null
            })
        }
    }

    /** An audio track plays in time: its head advances with the clock while playing, up to what was written. */
    @Implements(AudioTrack::class)
    class Track : ShadowAudioTrack() {
        @RealObject private lateinit var track: AudioTrack
        private var played = 0L
        private var at = 0L

        @Implementation
        override fun getPlaybackHeadPosition(): Int = minOf(advance(), super.getPlaybackHeadPosition().toLong()).toInt()

        @Implementation
        override fun play() { super.play(); at = SystemClock.uptimeMillis() }

        @Implementation
        protected fun pause() { advance(); reflector(TrackReflector::class.java, track).pause() }

        @Implementation
        override fun flush() { super.flush(); played = 0 }

        private fun advance(): Long {
            val now = SystemClock.uptimeMillis()
            // For example, 250 ms at 48000 Hz gives 250 × 48000 / 1000 = 12000 frames. The
            // multiply comes first so integer division loses nothing. Time spent not playing is
            // skipped because at always moves on.
            if (track.playState == AudioTrack.PLAYSTATE_PLAYING) played += (now - at) * track.sampleRate / 1000
            at = now
            return played
        }
    }

    @ForType(AudioTrack::class)
    interface TrackReflector { @Direct fun pause() }

    /** The framework controller itself, talking to [Session] (Robolectric's shadow answers from fixed values). */
    @Implements(MediaController::class)
    class Controller

    /**
     * One media session. values holds each setter's last argument under the matching getter's
     * name, for controllers to read back.
     */
    private class Session(val pkg: String, val callback: ISessionCallback) {
        /**
         * forEach iterates over a snapshot, so a controller may register or unregister while an
         * update is being delivered.
         */
        val callbacks = CopyOnWriteArrayList<ISessionControllerCallback>()
        val values = HashMap<String, Any?>()
        val controller: ISessionController = proxy(ISessionController::class.java) { name, args -> control(name, args) }
        val binder: ISession = proxy(ISession::class.java) { name, args ->
            when (name) {
                "getController" -> return@proxy controller
                "setMetadata" -> { values["getMetadata"] = args[0]; callbacks.forEach { it.onMetadataChanged(args[0] as android.media.MediaMetadata?) } }
                "setPlaybackState" -> { values["getPlaybackState"] = args[0]; callbacks.forEach { it.onPlaybackStateChanged(args[0] as android.media.session.PlaybackState?) } }
                "setExtras" -> values["getExtras"] = args[0]
                "setFlags" -> values["getFlags"] = (args[0] as Int).toLong()
                "setLaunchPendingIntent" -> values["getLaunchPendingIntent"] = args[0]
                "destroySession" -> callbacks.forEach { it.onSessionDestroyed() }
            }
            // Setters return nothing. The proxy turns this null into the return type's default.
            null
        }

        private fun control(name: String, args: Array<Any?>): Any? = when {
            // The callback is the second argument.
            name == "registerCallback" -> callbacks.add(args[1] as ISessionControllerCallback).let { null }
            // Removal compares binders, not proxy objects.
            name == "unregisterCallback" -> callbacks.removeIf { it.asBinder() == (args[0] as IInterface).asBinder() }.let { null }
            name == "getPackageName" -> pkg
            // This comes before the branches below, so any get-prefixed call reads the stored
            // value, which is null if the session never set it.
            name.startsWith("get") -> values[name]
            // a media button (a notification's action) reaches the session as the intent it came in
            name == "sendMediaButton" -> callback.onMediaButtonFromController(args[0] as String, Process.myPid(), Process.myUid(),
                Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, args[1] as KeyEvent)).let { true }
            else -> {
                // a command from a controller (package first) goes to the session as on<Command>(package, pid, uid, ...)
                val target = if (name == "sendCommand") "onCommand" else "on" + name.replaceFirstChar { it.uppercase() }
                // The session callback takes pid and uid besides the controller's arguments. A
                // call with 3 arguments therefore matches a callback method with 5 parameters. A
                // call with no match is ignored.
                val method = ISessionCallback::class.java.methods.firstOrNull { it.name == target && it.parameterCount == args.size + 2 }
                // The package stays first, followed by this process's pid and uid and then the
                // remaining arguments.
                method?.invoke(callback, args[0], Process.myPid(), Process.myUid(), *args.copyOfRange(1, args.size))
                null
            }
        }
    }

    private fun <T> proxy(type: Class<T>, handler: (String, Array<Any?>) -> Any?): T {
        // Each proxy has its own binder, returned by asBinder, so comparing binders identifies the
        // proxy.
        val binder = Binder()
        return type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, method, args ->
            val a: Array<Any?> = args ?: emptyArray()
            when (method.name) {
                "asBinder" -> binder
                "equals" -> self === a[0]
                "hashCode" -> System.identityHashCode(self)
                "toString" -> type.simpleName
                else -> handler(method.name, a) ?: when (method.returnType) {
                    java.lang.Boolean.TYPE -> false
                    java.lang.Integer.TYPE -> 0
                    java.lang.Long.TYPE -> 0L
                    java.lang.Float.TYPE -> 0f
                    else -> null
                }
            }
        })
    }

    /** MPEG audio frames in, 16-bit PCM out, one frame per buffer as ExoPlayer queues them. */
    private class Mp3Decoder : ShadowMediaCodec.CodecConfig.Codec {
        private val feed = Feed()
        private var bitstream: Bitstream? = null
        private var decoder = Decoder()

        override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
            // A new configuration starts decoding from nothing, dropping bytes queued and stream
            // state left from the last use.
            feed.bytes.clear()
            bitstream = null
            decoder = Decoder()
        }

        override fun process(input: ByteBuffer, output: ByteBuffer) {
            // An empty buffer produces no output and leaves the feed untouched.
            if (!input.hasRemaining()) return
            // All input is queued. Bytes of a partial frame wait there for the next buffer.
            while (input.hasRemaining()) feed.bytes.addLast(input.get())
            // The Bitstream is created once and kept, so its position in the feed carries over
            // between buffers.
            val stream = bitstream ?: Bitstream(feed).also { bitstream = it }
            // readFrame gives null when the feed holds no frame, and then no output is written.
            val header = stream.readFrame() ?: return
            val pcm = decoder.decodeFrame(header, stream) as SampleBuffer
            stream.closeFrame()
            // MediaCodec's 16-bit PCM output is little-endian.
            output.order(ByteOrder.LITTLE_ENDIAN)
            for (i in 0 until pcm.bufferLength) output.putShort(pcm.buffer[i])
        }

        private class Feed : InputStream() {
            val bytes = ArrayDeque<Byte>()
            /**
             * The mask maps the signed byte to 0-255, so byte -1 reads as 255. -1 is returned only
             * once the queue is empty, which signals end of stream.
             */
            override fun read(): Int = bytes.removeFirstOrNull()?.toInt()?.and(0xff) ?: -1
            override fun available(): Int = bytes.size
        }
    }
}
