/*
 * Fills an image-information panel held in an InfoContainer. It first shows what the IndexItem
 * already carries, then shows details loaded in the background, and it drives an embedded Google
 * map and a geocoder lookup for the region name. update binds the views and calls doUpdate, which
 * picks one of three branches by which of data and dataNew is set. With neither set, doUpdate
 * shows IndexItem values and starts updateImageDetails, whose RxJava subscriber stores the loaded
 * result on the main thread and calls doUpdate again; that pass fills every field and calls done,
 * after which update and doUpdate return at once. resumeMap and animateMapZoom show and animate
 * the map only when a loaded result has coordinates, and pause and resume forward the map
 * lifecycle.
 */
package com.ixtevio.ui.single_image

import android.annotation.SuppressLint
import android.content.Context
import android.location.Address
import android.location.Geocoder
import android.os.Handler
import android.text.format.DateFormat
import android.text.format.Formatter
import android.view.View
import android.widget.MultiAutoCompleteTextView
import android.widget.TextView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.CameraPosition
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.ixtevio.kwiltkit.datasources.remote.RemoteDataSource
import com.ixtevio.kwiltkit.domain.GetLocalImageInformation
import com.ixtevio.kwiltkit.domain.GetRemoteImageInformation
import com.ixtevio.kwiltkit.domain.ImageInformationResponseData
import com.ixtevio.kwiltkit.domain.NewImageInformationResponseData
import com.ixtevio.kwiltkit.domain.UploadImageInformation
import com.ixtevio.kwiltkit.index.IndexCollection
import com.ixtevio.kwiltkit.index.IndexItem
import com.ixtevio.kwiltkit.views.TagTextView
import com.ixtevio.sample.R
import com.tokenautocomplete.TokenCompleteTextView
import io.realm.Realm
import java.io.IOException
import java.lang.ref.WeakReference
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import rx.Emitter
import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.functions.Action1
import rx.schedulers.Schedulers
import timber.log.Timber

/**
 * This class is a worker class that updates Information of an Image, using either its local metadata or its remote data
 * This class should be used strategically, as it will create network and i/o calls
 * It communicates with the Views in an InfoContainer Object
 */
class ImageInfoUpdater(
    private val context: Context,
    container: InfoContainer,
    private val mapListener: ImagesPagerAdapter.OnMapClickListener?,
    private val isShoebox: Boolean
) {
    /**
     * Held weakly so this worker does not keep the container alive; done clears it, and update
     * returns early once it is empty.
     */
    private val containerReference: WeakReference<InfoContainer> = WeakReference(container)
    /**
     * Starts as the container's item and is replaced on each update call; doUpdate and the tag
     * listeners read it, so uploads target the item set last.
     */
    private var indexItem: IndexItem? = container.item
    /**
     * The view fields are looked up again on each update call and are held strongly, so they
     * outlive done.
     */
    private var nameText: TextView? = null
    private var sourceText: TextView? = null
    private var descriptionText: TextView? = null
    private var folderText: TextView? = null
    private var dateTakenTxt: TextView? = null
    private var sizeTxt: TextView? = null
    private var dimensionTxt: TextView? = null
    private var cityTxt: TextView? = null
    private var stateTxt: TextView? = null
    private var countryTxt: TextView? = null
    private var latitudeTxt: TextView? = null
    private var longitudeTxt: TextView? = null
    private var altitudeTxt: TextView? = null
    private var exposureTxt: TextView? = null
    private var apertureTxt: TextView? = null
    private var focalLengthTxt: TextView? = null
    private var isoTxt: TextView? = null
    private var makeText: TextView? = null
    private var modelTxt: TextView? = null
    private var tagEditText: TagTextView? = null
    private var mapView: MapView? = null
    private var getLocalImageInformation: GetLocalImageInformation? = null
    private var getRemoteImageInformation: GetRemoteImageInformation? = null
    private var uploadImageInformation: UploadImageInformation? = null
    /**
     * Result for a non-shoebox image, set by updateImageDetails; once it is non-null, doUpdate
     * takes its first branch and resumeMap reads its coordinates.
     */
    private var data: ImageInformationResponseData? = null
    /**
     * Result for a shoebox image; doUpdate checks it only when data is null, and its coordinates
     * are strings that resumeMap parses with toFloatOrNull.
     */
    private var dataNew: NewImageInformationResponseData? = null
    /**
     * Set by done; update and doUpdate both stop at once when it is true, so each updater fills
     * its panel from a single loaded result.
     */
    private var isDone = false
    /**
     * False while the camera moves or a developer animation runs, and true once the camera is idle
     * or a move is cancelled; map clicks are forwarded only while it is true.
     */
    private var mapViewClickable = false
    /**
     * Guards MapView.onCreate so it runs at most once, whether from update or from resumeMap, and
     * lets pause and resumeMap stop only a map that was created.
     */
    private var mapCreated = false
    private var isPaused = false


    /**
     * Does nothing after done, or once the container has been collected. Otherwise it rebinds
     * every view, hides the map until resumeMap decides to show it, makes fresh fetcher objects
     * and runs doUpdate. Passing initMap true creates the map at once; with false, resumeMap
     * creates it later if coordinates turn up.
     */
    @SuppressLint("SetTextI18n")
    fun update(initMap: Boolean, indexItem: IndexItem?) {
        if (isDone) return
        val container = containerReference.get() ?: return
        nameText = container.findViewById(R.id.name_txt)
        sourceText = container.findViewById(R.id.source_txt)
        descriptionText = container.findViewById(R.id.description_txt)
        folderText = container.findViewById(R.id.folder_txt)
        dateTakenTxt = container.findViewById(R.id.date_taken_txt)
        sizeTxt = container.findViewById(R.id.size_txt)
        dimensionTxt = container.findViewById(R.id.dimensions_txt)
        tagEditText = container.findViewById(R.id.tag_edt)
        cityTxt = container.findViewById(R.id.city_txt)
        stateTxt = container.findViewById(R.id.state_txt)
        countryTxt = container.findViewById(R.id.country_txt)
        latitudeTxt = container.findViewById(R.id.latitude_txt)
        longitudeTxt = container.findViewById(R.id.longitude_txt)
        altitudeTxt = container.findViewById(R.id.altitude_txt)
        exposureTxt = container.findViewById(R.id.exposure_txt)
        apertureTxt = container.findViewById(R.id.aperture_txt)
        focalLengthTxt = container.findViewById(R.id.focal_length_txt)
        isoTxt = container.findViewById(R.id.iso_txt)
        makeText = container.findViewById(R.id.camera_txt)
        modelTxt = container.findViewById(R.id.model_txt)
        mapView = container.findViewById(R.id.map)
        mapView?.visibility = View.GONE
        getLocalImageInformation = GetLocalImageInformation()
        getRemoteImageInformation = GetRemoteImageInformation()
        uploadImageInformation = UploadImageInformation()
        if (!mapCreated && initMap) {
            // onCreate gets a null Bundle, so no saved map state is restored.
            mapView!!.onCreate(null)
            mapCreated = true
        }
        // Set before doUpdate so that the default branch reads, and updateImageDetails loads, the
        // item just passed in.
        this.indexItem = indexItem
        doUpdate()
    }


    /**
     * Stops the map only if it was created and leaves its visibility as it is; resume restarts it
     * through resumeMap.
     */
    fun pause() {
        isPaused = true
        if (mapView != null && mapCreated) {
            mapView!!.onPause()
            mapView!!.onStop()
        }
    }

    fun resume() {
        isPaused = false
        // resumeMap may create the map here even when update was called with initMap false.
        if (mapView != null) {
            resumeMap(mapView!!)
        }
    }

    /**
     * Picks a branch by which result is present: data first, then dataNew, and otherwise the
     * default, which shows the IndexItem's own values and starts the load. The load's subscriber
     * calls doUpdate again, so a normal sequence runs the default branch once and then one loaded
     * branch, which ends with done.
     */
    @SuppressLint("SetTextI18n")
    private fun doUpdate() {
        // nothing to do once finished
        if (isDone) return
        if (data != null) {
            nameText?.text = getInformationString(data!!.name)
            val storageProvider = data!!.storageProvider
            // A missing storage provider shows "Unknown", while a provider without a friendly name
            // shows "N/A" through getInformationString.
            sourceText?.text =
                if (storageProvider == null) "Unknown" else getInformationString(storageProvider.friendlyName)
            // Only the first path entry is shown; with an empty path, the folder keeps its earlier
            // text.
            if (data!!.path.size > 0) {
                folderText?.text = getInformationString(data!!.path[0])
            }
            descriptionText?.text = getInformationString(data!!.description)
            // The date comes from the IndexItem's sortingTime, not from the loaded data; a time of
            // 0 ms since the epoch counts as unknown.
            dateTakenTxt?.text = if (indexItem?.sortingTime == null) {
                "Unknown"
            } else if (indexItem?.sortingTime?.time == 0L) {
                "Unknown"
            } else {
                DateFormat.format("yyyy-MM-dd HH:mm:ss", indexItem?.sortingTime)
                    .toString()
            }
            sizeTxt?.text = if (data!!.size == null) {
                "N/A"
            } else {
                // formatShortFileSize turns the byte count into a short localized text, a figure
                // followed by a unit such as KB or MB.
                Formatter.formatShortFileSize(
                    context,
                    data!!.size!!.toLong()
                )
            }

            // Resolution
            val width = data!!.width
            val height = data!!.height
            // A missing or zero side gives "N/A"; a width of 4000 and a height of 3000 give "4000
            // x 3000".
            dimensionTxt?.text = if (width == null || height == null || width == 0 || height == 0) {
                "N/A"
            } else {
                getInformationString(width.toString() + " x " + height.toString())
            }

            // Location
            cityTxt?.text = getInformationString(data!!.city)
            countryTxt?.text = getInformationString(data!!.country)
            // Coordinates are shown to three decimals in the default locale, so 48.85837 becomes
            // "48.858", with a comma as the separator in some locales.
            latitudeTxt?.text =
                if (data!!.latitude == null) "N/A" else String.format("%.3f", data!!.latitude)
            longitudeTxt?.text =
                if (data!!.longitude == null) "N/A" else String.format("%.3f", data!!.longitude)
            // The map is started only while it is not already visible, so a repeated pass does not
            // restart it.
            if (data!!.latitude != null) {
                if (mapView != null) {
                    if (mapView!!.visibility != View.VISIBLE) {
                        resumeMap(mapView!!)
                    }
                }
                val imageData = data!!
                // The geocoder call blocks, so it runs on the io scheduler and the region name is
                // set on the main thread. At most one item is emitted; when no address is found,
                // the state text keeps its earlier value, and a null adminArea shows "Unknown".
                Observable.create(
                    Action1<Emitter<String>> { emitter ->
                        val geocoder = Geocoder(context)
                        var list: List<Address>? = null
                        try {
                            list = geocoder.getFromLocation(
                                imageData.latitude!!.toDouble(),
                                imageData.longitude!!.toDouble(),
                                1
                            )
                        } catch (e: IOException) {
                            // An IOException from the lookup is only printed; list stays null and
                            // the stream completes without emitting.
                            e.printStackTrace()
                        }

                        if (list != null && !list.isEmpty()) {
                            emitter.onNext(list[0].adminArea)
                        }
                        emitter.onCompleted()
                    }, Emitter.BackpressureMode.BUFFER
                )
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action1 { s -> stateTxt?.text = if (s == null) "Unknown" else s })
            } else {
                // Without a latitude, no lookup is made.
                stateTxt?.text = "Unknown"
            }


            // Camera info
            altitudeTxt?.text =
                if (data!!.altitude == null) "N/A" else data!!.altitude!!.toInt().toString()
            exposureTxt?.text = getInformationString(data!!.exposure)
            apertureTxt?.text = getInformationString(data!!.aperture)
            focalLengthTxt?.text = getInformationString(data!!.focalLength)
            isoTxt?.text = getInformationString(data!!.iso)
            makeText?.text = getInformationString(data!!.cameraMake)
            modelTxt?.text = getInformationString(data!!.cameraModel)

            // Tags
            tagEditText?.allowDuplicates(false)
            tagEditText?.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
            // The saved tags are shown first; addObject posts, so the listener is set after them
            // (posted too) and showing them uploads nothing.
            data!!.tags?.split(",")?.forEach { if (it.isNotBlank()) tagEditText?.addObject(it.trim()) }
            tagEditText?.post { tagEditText?.setTokenListener(object : TokenCompleteTextView.TokenListener<String> {
                override fun onTokenAdded(token: String) {
                    // Each add or remove sends the whole current token list for the item, not just
                    // the token that changed.
                    uploadImageInformation?.execute(indexItem, tagEditText?.objects)
                }

                override fun onTokenRemoved(token: String) {
                    uploadImageInformation?.execute(indexItem, tagEditText?.objects)
                }
            }) }
            // Ends the updater: later update and doUpdate calls do nothing, while the tag listener
            // keeps working because uploadImageInformation is not cleared.
            done()
        } else if (dataNew != null) {

            // Name and folder come from the IndexItem, and an absent value becomes an empty string
            // rather than "N/A".
            val infoName = indexItem?.title ?: ""
            val infoFolder = indexItem?.collectionName ?: ""
            val infoDescription = getInformationString(dataNew!!.description)
            val infoSize = if (indexItem?.size == null) {
                "N/A"
            } else {
                Formatter.formatShortFileSize(
                    context,
                    indexItem?.size!!.toLong()
                )
            }
            val infoTimeTake = dataNew?.timeTaken
            // A timestamp with colons in its date part is parsed and written again with dashes,
            // keeping the time. Text that doesn't parse shows "Unknown", and with no timestamp,
            // the string form of the IndexItem's recentTime is shown.
            val takenTime = if (infoTimeTake == null) {
                indexItem?.recentTime.toString()
            } else {
                try {
                    // SimpleDateFormat built without a Locale uses the default one, and parse
                    // accepts a matching prefix, ignoring any trailing text.
                    val sdf = SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                    val date: Date = sdf.parse(infoTimeTake)
                    val sdf2 = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                    sdf2.format(date)
                } catch (exp: ParseException) {
                    exp.printStackTrace()
                    "Unknown"
                }
            }

            // imageSize is passed through as it comes, with "N/A" when it is absent.
            val dimension = if (dataNew?.imageSize == null) {
                "N/A"
            } else {
                dataNew?.imageSize
            }

            // Null or empty strings become "N/A", the same text handleInfoView compares against
            // for coordinates.
            val city: String = dataNew!!.city.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"
            val country: String = dataNew!!.country.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"
            // Coordinates stay as the strings given; handleInfoView and resumeMap each decide
            // whether they are numeric.
            val latitude: String = dataNew!!.latitude ?: "N/A"
            val longitude: String = dataNew!!.longitude ?: "N/A"
            val altitude: String = dataNew!!.altitude?.toString() ?: "N/A"

            val exposure: String = dataNew!!.exposure.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"
            val aperture: String = dataNew!!.aperture.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"
            val focalLength: String = dataNew!!.focalLength.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"
            val iso: String = dataNew!!.iso.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"
            val cameraMake: String = dataNew!!.cameraMake.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"
            val cameraModel: String = dataNew!!.cameraModel.takeIf {
                !it.isNullOrEmpty()
            } ?: "N/A"

            handleInfoView(
                infoName,
                infoFolder,
                infoDescription,
                takenTime,
                infoSize,
                dimension!!,
                city,
                country,
                latitude,
                longitude,
                altitude,
                exposure,
                aperture,
                focalLength,
                iso,
                cameraMake,
                cameraModel
            )
            // As in the data branch, this finishes the updater.
            done()
        } else {
            // Default and remote image information

            // Display
            descriptionText?.text = "N/A"
            // The source name is looked up by the item's media source id through RemoteDataSource;
            // no match shows "Unknown".
            val sourceName = RemoteDataSource.getInstance()
                .getMediaSourceById(indexItem?.mediaSourceId)?.friendlyName
            sourceText?.text = sourceName ?: "Unknown"


            // A collection id of 0 skips the folder lookup, and the folder text then keeps its
            // earlier value.
            if (indexItem?.collectionId != 0L) {
                // The Realm instance is opened for this lookup only and closed below, after the
                // name has been read, since a managed object can't be read once its Realm is
                // closed.
                val realm = Realm.getDefaultInstance()
                var collection: IndexCollection? = realm.where(
                    IndexCollection::class.java!!
                )
                    .equalTo("mediaSourceId", indexItem?.mediaSourceId)
                    .equalTo("id", indexItem?.collectionId)
                    .findFirst()
                // When the item's collection has a parent, the parent's name is shown instead: an
                // item in collection 5 whose parent id is 2 shows collection 2's name. The parent
                // is matched by id alone, and if it is not found, no folder is shown.
                val parentCollectionId = if (collection == null) {
                    0L
                } else {
                    collection.parentCollectionId
                }
                if (parentCollectionId != 0L) {
                    collection = realm.where(
                        IndexCollection::class.java!!
                    )
                        .equalTo("id", parentCollectionId)
                        .findFirst()
                }
                if (collection != null) {
                    folderText?.text = collection.name
                }
                realm.close()
            }
            dateTakenTxt?.text = if (indexItem?.sortingTime == null) {
                "Unknown"
            } else if (indexItem?.sortingTime?.time == 0L) {
                "Unknown"
            } else {
                DateFormat.format("yyyy-MM-dd HH:mm:ss", indexItem?.sortingTime).toString() + ""
            }
            sizeTxt?.text = "N/A"


            // Dimension
            dimensionTxt?.text = "N/A"

            // Location
            cityTxt?.text = getInformationString(indexItem?.city)
            countryTxt?.text = getInformationString(indexItem?.country)
            latitudeTxt?.text =
                if (indexItem?.latitude == null) "N/A" else String.format("%.3f", indexItem?.latitude)
            longitudeTxt?.text =
                if (indexItem?.longitude == null) "N/A" else String.format("%.3f", indexItem?.longitude)
            // Both results are still null in this branch, so resumeMap keeps the map hidden here;
            // these coordinates feed only the geocoder.
            if (indexItem?.latitude != null) {
                if (mapView != null) {
                    if (mapView!!.visibility != View.VISIBLE) {
                        resumeMap(mapView!!)
                    }
                }
                Observable.create(Action1<Emitter<String>> { emitter ->
                    val geocoder = Geocoder(context)
                    var list: List<Address>? = null
                    try {
                        // A missing longitude falls back to 0.0 for the lookup.
                        list = geocoder.getFromLocation(
                            java.lang.Double.valueOf(indexItem?.latitude ?: 0.0),
                            java.lang.Double.valueOf(indexItem?.longitude ?: 0.0),
                            1
                        )
                    } catch (e: IOException) {
                        e.printStackTrace()
                    }

                    list?.takeIf { it.isNotEmpty() }?.let {
                        emitter.onNext(it[0]?.adminArea)
                    }
                    emitter.onCompleted()
                }, Emitter.BackpressureMode.BUFFER)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Action1 { s -> stateTxt?.text = if (s == null) "Unknown" else s })
            } else {
                stateTxt?.text = "Unknown"
            }

            // Camera info
            altitudeTxt?.text = "N/A"

            // Starts the background load; its result re-enters doUpdate through one of the first
            // two branches.
            updateImageDetails(indexItem)
        }
    }

    /**
     * Writes the already formatted values of a shoebox result to the views, starts the region
     * lookup and the map when both coordinates are present, and wires the tag listener. No saved
     * tags are added here, so the listener is set directly rather than posted.
     */
    @SuppressLint("SetTextI18n")
    private fun handleInfoView(
        infoName: String,
        infoFolder: String,
        infoDescription: String,
        takenTime: String,
        infoSize: String,
        dimension: String,
        city: String,
        country: String,
        latitude: String,
        longitude: String,
        altitude: String,
        exposure: String,
        aperture: String,
        focalLength: String,
        iso: String,
        cameraMake: String,
        cameraModel: String
    ) {
        //update UI
        nameText?.text = infoName
        folderText?.text = infoFolder
        descriptionText?.text = infoDescription
        dateTakenTxt?.text = takenTime
        sizeTxt?.text = infoSize
        dimensionTxt?.text = dimension
        cityTxt?.text = city
        countryTxt?.text = country
        latitudeTxt?.text = latitude
        longitudeTxt?.text = longitude
        // "N/A" is the text doUpdate uses for a missing coordinate.
        if (latitude != "N/A" && longitude != "N/A") {
            if (mapView != null) {
                if (mapView!!.visibility != View.VISIBLE) {
                    resumeMap(mapView!!)
                }
            }
            Observable.create(Action1<Emitter<String>> { emitter ->
                val geocoder = Geocoder(context)
                var list: List<Address>? = null
                try {
                    // Only a latitude and longitude of digits with an optional sign and fraction
                    // are looked up; otherwise `list` stays null and nothing is emitted.
                    if (latitude.matches(Regex("(-?\\d+(?:\\.\\d+)?)")) &&
                        longitude.matches(Regex("(-?\\d+(?:\\.\\d+)?)"))) {
                        list = geocoder.getFromLocation(
                            latitude.toDouble(),
                            longitude.toDouble(),
                            1
                        )
                    }
                } catch (e: IOException) {
                    e.printStackTrace()
                }
                if (list != null && !list.isEmpty()) {
                    emitter.onNext(list[0].adminArea)
                }
                emitter.onCompleted()
            }, Emitter.BackpressureMode.BUFFER)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { s -> stateTxt!!.text = s ?: "Unknown" })
        } else {
            stateTxt?.text = "Unknown"
        }

        // Camera info
        altitudeTxt?.text = altitude
        exposureTxt?.text = exposure
        apertureTxt?.text = aperture
        focalLengthTxt?.text = focalLength
        isoTxt?.text = iso
        makeText?.text = cameraMake
        modelTxt?.text = cameraModel

        tagEditText?.allowDuplicates(false)
        tagEditText?.setTokenizer(MultiAutoCompleteTextView.CommaTokenizer())
        // Every add or remove uploads the full token list for the current indexItem.
        tagEditText?.setTokenListener(object : TokenCompleteTextView.TokenListener<String> {
            override fun onTokenAdded(token: String) {
                uploadImageInformation?.execute(indexItem, tagEditText?.objects)
            }

            override fun onTokenRemoved(token: String) {
                uploadImageInformation?.execute(indexItem, tagEditText?.objects)
            }
        })

    }

    /**
     * Loads this image's information, either locally or remotely, and updates the views with it
     *
     * @param indexItem the index item of the image
     */
    private fun updateImageDetails(indexItem: IndexItem?) {
        // Shoebox images always go through executeShoebox and fill dataNew; all other images fill
        // data.
        if (isShoebox) {
            val observable: Observable<NewImageInformationResponseData> =
                getRemoteImageInformation!!.executeShoebox(indexItem)

            // On error only a log entry is written; the views keep their default values and the
            // updater is not marked done.
            observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { data ->
                    dataNew = data
                    // doUpdate now takes the dataNew branch, since data is still null.
                    doUpdate()
                }, Action1 { e -> Timber.e(e) })
        } else {
            // The local loader is used for an item whose mediaSourceId is -1 or 29 or whose id is
            // 0. && binds tighter than ||, so each test has its own null check, and a null item
            // goes to the remote loader.
            val observable: Observable<ImageInformationResponseData> =
                if (indexItem != null && indexItem.mediaSourceId == -1L ||
                    indexItem != null && indexItem.mediaSourceId == 29L ||
                    indexItem != null && indexItem.id == 0L
                ) {
                    getLocalImageInformation!!.execute(context, indexItem)
                } else {
                    getRemoteImageInformation!!.execute(indexItem)
                }

            observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Action1 { data ->
                    this.data = data
                    doUpdate()
                }, Action1 { e -> Timber.e(e) })


        }
    }

    /**
     * Only null or "" become "N/A"; blank but non-empty text passes through unchanged.
     */
    private fun getInformationString(infoString: String?): String {
        return if (infoString == null || infoString.isEmpty()) "N/A" else infoString
    }

    /**
     * The map is driven by `data`, or for a device image by the numeric coordinates of `dataNew`.
     * `indexItem` coordinates are never read here, so without those the map is stopped (when it
     * was created) and hidden, even when the caller has coordinates from elsewhere.
     */
    private fun resumeMap(mapView: MapView) {
        // data takes precedence over dataNew, and dataNew string coordinates that aren't numbers,
        // such as "N/A", give null.
        val latitude = data?.latitude ?: dataNew?.latitude?.toFloatOrNull()
        val longitude = data?.longitude ?: dataNew?.longitude?.toFloatOrNull()
        if (latitude == null || longitude == null) {
            if (mapCreated) {
                mapView.onPause()
                mapView.onStop()
            }
            mapView.visibility = View.GONE
            return
        }

        if (!mapCreated) {
            mapView.onCreate(null)
            mapCreated = true
        }

        // onStart and onResume follow onCreate, the order in which MapView expects lifecycle calls
        // to be forwarded.
        mapView.onStart()
        mapView.onResume()
        mapView.visibility = View.VISIBLE

        animateMapZoom(mapView, latitude.toDouble(), longitude.toDouble())
    }

    /**
     * Once the GoogleMap is ready, it shows a map without gestures or toolbar, with a marker at
     * the point. It jumps to ZOOM_OUT_LEVEL, then after one second animates to ZOOM_IN_LEVEL over
     * four seconds. Each call adds another marker and replaces the listeners.
     */
    private fun animateMapZoom(mapView: MapView, lat: Double, lng: Double) {
        mapView.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(map: GoogleMap) {
                val settings = map.uiSettings
                settings.isMapToolbarEnabled = false
                map.uiSettings.setAllGesturesEnabled(false)

                val latLng = LatLng(lat, lng)

                map.addMarker(MarkerOptions().position(latLng))
                map.stopAnimation()
                map.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                        CameraPosition.Builder()
                            .target(latLng)
                            .zoom(ZOOM_OUT_LEVEL)
                            .build()
                    )
                )

                // The Handler uses the looper of the thread running onMapReady, which the Maps SDK
                // calls on the main thread.
                val handler = Handler()
                handler.postDelayed({
                    map.animateCamera(CameraUpdateFactory.zoomTo(ZOOM_IN_LEVEL), 4000, null)
                }, 1000)

                // Returning true consumes marker clicks, so the default info window and camera
                // move don't happen.
                map.setOnMarkerClickListener { true }
                // The zoom animation starts as a developer move, so clicks stay blocked until the
                // camera is idle.
                map.setOnCameraMoveStartedListener { i ->
                    if (i == GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION) {
                        mapViewClickable = false
                    }
                }
                map.setOnCameraIdleListener { mapViewClickable = true }
                map.setOnCameraMoveCanceledListener { mapViewClickable = true }
                map.setOnCameraMoveListener { mapViewClickable = false }
                // Clicks during the zoom or any other move are ignored; afterwards, the listener
                // gets the coordinates this map was centred on.
                map.setOnMapClickListener { if (mapViewClickable && mapListener != null) mapListener.onMapClick(lat, lng) }
            }
        })
    }

    /**
     * Clears the container reference and marks the updater finished. The local and remote loaders
     * are dropped, but uploadImageInformation stays for the tag listeners.
     */
    fun done() {
        containerReference.clear()
        isDone = true
        getLocalImageInformation = null
        getRemoteImageInformation = null
    }

    /**
     * Google Maps zoom levels, where a higher value shows a closer view.
     */
    companion object {
        private const val ZOOM_OUT_LEVEL = 10f
        private const val ZOOM_IN_LEVEL = 16f
    }
}
