/*
 * The ticket type constants 0 to 2 back both the ticketType field and getStudents; a child may
 * point to another passenger as guardian, and insuranceCount starts at 1. Because equals ignores
 * ticket type and phone, list lookups such as contains or remove still match a passenger after
 * those fields change.
 */
package com.lantalio.atom.train.protocol.model;

import com.lantalio.atom.train.common.model.TrainBaseModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * 乘客。同一乘客（姓名、证件类型、证件号相同）即相等，与票种、手机号等无关
 */
public class PassengerInfo extends TrainBaseModel {
    private static final long serialVersionUID = 1L;
    public static final int TICKET_TYPE_ADULT = 0;
    public static final int TICKET_TYPE_CHILD = 1;
    public static final int TICKET_TYPE_STUDENT = 2;

    public String name;
    public String certType;
    public String certNo;
    public String phone;
    /** 0成人 1儿童 2学生 */
    public int ticketType;
    /** 保险份数 */
    public int insuranceCount = 1;
    /** 儿童的同行成人 */
    public PassengerInfo guardian;

    /** 学生票乘客 */
    public static List<PassengerInfo> getStudents(List<PassengerInfo> passengers) {
        // A null list yields an empty list, never null; students keep their input order.
        List<PassengerInfo> students = new ArrayList<PassengerInfo>();
        if (passengers != null) {
            for (PassengerInfo p : passengers) {
                if (p.ticketType == TICKET_TYPE_STUDENT) {
                    students.add(p);
                }
            }
        }
        return students;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PassengerInfo)) {
            return false;
        }
        PassengerInfo other = (PassengerInfo) o;
        // Objects.equals lets null fields match each other, so two passengers with all three
        // fields null are equal.
        return Objects.equals(name, other.name) && Objects.equals(certType, other.certType)
                && Objects.equals(certNo, other.certNo);
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields as equals, so equal passengers land in the same hash
        // bucket.
        return Objects.hash(name, certType, certNo);
    }
}
