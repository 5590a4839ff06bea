/*
 * One page of establishments from a paged listing, with next pointing to the following page.
 * Establishments carry hours, prices, location and child branches; the nested types are inner
 * classes, so serializing one also serializes its enclosing page.
 */
package com.raltefen.parchemobile.models.api;

import java.io.Serializable;
import java.lang.ref.WeakReference;

public class EstablishmentPage extends BaseModel implements Serializable {
    public String next;
    public Establishment[] results;

    public class Establishment implements Serializable, Comparable {
        public int id;
        public String establishment_name;
        public float distance;
        public String address;
        public String logo_url;
        public OpeningHours[] opening_hours;
        public String opening_hours_short;
        public String base_price;
        public ServicePrice[] prices;
        public GeoLocation location;
        public Branch[] establishments; //Child location information
        public int sequence;
        public String city_code;

        @Override
        public int compareTo(Object another) {
            // Orders by distance ascending, so sorting puts the nearest first; comparing with a
            // non-Establishment throws ClassCastException.
            return Float.compare(this.distance, ((Establishment) another).distance);
        }
    }

    public class Branch implements Serializable {
        public int id;
        public String name;
        public String address;
        public String logo_url;
        public String opening_hours_short;
        public GeoLocation location;

        /**
         * Transient and weak, so it is never serialized and must be set after loading; getParent
         * yields null when unset or already collected.
         */
        public transient WeakReference<Establishment> parent;

        public Establishment getParent() {
            return parent != null ? parent.get() : null;
        }
    }

    public class OpeningHours implements Serializable {
        public String day;
        public String start;
        public String end;
    }

    public class ServicePrice implements Serializable {
        public String price;
        public String description;
    }
}
