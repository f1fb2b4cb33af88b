package share;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import com.rallalin.ireappro.R;

import events.TransferEvent;

/**
 * Sheet that asks how to share the document on screen: as plain text, as a file, or (when the
 * opening screen asks for it) as an A4 PDF. The choice goes back to the opening activity.
 */
public class ShareOptionsSheet extends DialogFragment {

    /** Implemented by the activities that open the sheet. */
    public interface ShareOptionsListener {
        void shareAsText();

        void shareAsPdf();

        void shareAsPdfA4(TransferEvent event);
    }

    public ShareOptionsSheet() {
    }

    public ShareOptionsSheet(Activity activity) {
        this(activity, false);
    }

    public ShareOptionsSheet(Activity activity, boolean withPdfA4) {
        Bundle args = new Bundle();
        args.putBoolean("pdfA4", withPdfA4);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.sheet_share_options, container, false);
        final ShareOptionsListener listener = (ShareOptionsListener) getActivity();
        view.findViewById(R.id.share_text).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.shareAsText();
            }
        });
        view.findViewById(R.id.share_pdf).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.shareAsPdf();
            }
        });
        View pdfA4 = view.findViewById(R.id.share_pdf_a4);
        pdfA4.setVisibility(getArguments() != null && getArguments().getBoolean("pdfA4") ? View.VISIBLE : View.GONE);
        pdfA4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                listener.shareAsPdfA4(new TransferEvent());
            }
        });
        return view;
    }
}
