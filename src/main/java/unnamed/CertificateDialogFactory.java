/*
 * Shows the subject, issuer and validity period of an SSL certificate in a dialog with a single OK
 * button, and calls CertificateListener.onClose when it goes away. createDialog builds the content
 * view right away from the certificate. The custom view, title and button are attached only in the
 * dialog's onCreate, so they take effect once the dialog is first created. Both the OK button and
 * onDismiss report onClose.
 */
package unnamed;

import com.opera.android.custom_views.OperaDialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.net.http.SslCertificate;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tencent.mtt.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CertificateDialogFactory implements DialogFactory {
    private final CertificateListener listener;
    private final SslCertificate certificate;

    public interface CertificateListener {
        void onClose();
    }

    public CertificateDialogFactory(CertificateListener certificateListener, SslCertificate sslCertificate) {
        this.listener = certificateListener;
        this.certificate = sslCertificate;
    }

    @Override
    public Dialog createDialog(Context context) {
        ViewGroup content = buildContentView(context);
        OperaDialog operaDialog = new OperaDialog(context) {
            @Override
            public void onCreate(Bundle bundle) {
                super.onCreate(bundle);
                setCustomView(content);
                configureDialog(this);
            }
        };
        operaDialog.setCanceledOnTouchOutside(false);
        return operaDialog;
    }

    /**
     * The issued-to and issued-by rows are filled only when the certificate supplies that name;
     * otherwise those rows stay as inflated.
     */
    private ViewGroup buildContentView(Context context) {
        ViewGroup viewGroup = (ViewGroup) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.show_certificate_dialog, null);
        Resources resources = context.getResources();
        SslCertificate.DName issuedTo = this.certificate.getIssuedTo();
        // The template receives common name, organization and organizational unit, in that order.
        if (issuedTo != null) {
            ((TextView) viewGroup.findViewById(R.id.show_certificate_dialog_issued_to)).setText(resources.getString(R.string.certificate_dialog_organization_template, issuedTo.getCName(), issuedTo.getOName(), issuedTo.getUName()));
        }
        SslCertificate.DName issuedBy = this.certificate.getIssuedBy();
        if (issuedBy != null) {
            ((TextView) viewGroup.findViewById(R.id.show_certificate_dialog_issued_by)).setText(resources.getString(R.string.certificate_dialog_organization_template, issuedBy.getCName(), issuedBy.getOName(), issuedBy.getUName()));
        }
        Date validNotAfterDate = this.certificate.getValidNotAfterDate();
        Date validNotBeforeDate = this.certificate.getValidNotBeforeDate();
        TextView textView = (TextView) viewGroup.findViewById(R.id.show_certificate_dialog_validity);
        // Both dates use a date-only year-month-day pattern with the default locale; the
        // not-before date fills the first template slot and the not-after date the second.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        textView.setText(resources.getString(R.string.certificate_dialog_validity_template, simpleDateFormat.format(validNotBeforeDate), simpleDateFormat.format(validNotAfterDate)));
        return viewGroup;
    }

    /**
     * Runs from onCreate, after the custom view is set.
     */
    private void configureDialog(OperaDialog operaDialog) {
        operaDialog.setTitle(R.string.show_certificate_dialog_title);
        operaDialog.setPositiveButton(R.string.ok_button, (dialogInstance, i) -> {
            // The listener is told before the dialog is dismissed.
            onOk();
            operaDialog.dismiss();
        });
    }

    @Override
    public void onDismiss() {
        this.listener.onClose();
    }

    private void onOk() {
        this.listener.onClose();
    }
}
