// Stand-in for the device's geocoding service under Robolectric (test scope): Robolectric's own shadow answers only
// the listener form of Geocoder.getFromLocationName, while the app calls the blocking form, which would wait on a
// location service that is not there. Tests put the addresses to answer into `places` (by the typed text, any case).
package stubs.geocoder

import android.location.Address
import android.location.Geocoder
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Geocoder::class)
class GeocoderStandIn {
    companion object { val places = HashMap<String, Address>() }

    @Implementation
    protected fun getFromLocationName(name: String, maxResults: Int, lowerLeftLatitude: Double, lowerLeftLongitude: Double, upperRightLatitude: Double, upperRightLongitude: Double, listener: Geocoder.GeocodeListener) {
        listener.onGeocode(places.filterKeys { name.contains(it, ignoreCase = true) }.values.take(maxResults))
    }
}
