-- Raw SQL tables of the AR module, loaded by the host's DB at first use.
-- Invoice numbers of receivable bills and their entries (kd.fi.ar.util.InvoiceUtils).
create table t_ar_invoicenobill (
    fid bigint primary key,
    finvoiceno varchar(255),
    finvoicecode varchar(255),
    finvoiceid bigint default 0,
    fbillentryid bigint default 0,
    fbillid bigint default 0,
    fbilltype varchar(100),
    fcreatetime timestamp
);
