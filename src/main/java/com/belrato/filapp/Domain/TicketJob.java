/*
 * Pairs a ticket with a job, either of which may be null.
 */
package com.belrato.filapp.Domain;

import java.io.Serializable;

public class TicketJob implements Serializable {
    public Ticket ticket;
    public Job job;

    public TicketJob (Ticket ticket, Job job) {
        this.ticket = ticket;
        this.job = job;
    }
}
