/*
 * A class with no members that a dependency injector can build through its inject-annotated
 * constructor.
 */
package com.melnovo.rs.shipments

import javax.inject.Inject

class ShipmentRepository @Inject constructor()
